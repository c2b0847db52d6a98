// Stand-in for Lightman's Currency's TeamAPI: the server's teams.
package io.github.lightman314.lightmanscurrency.api.teams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class TeamAPI {
    private static final TeamAPI API = new TeamAPI();

    private final List<Team> teams = new ArrayList<>();

    public static TeamAPI getApi() {
        return API;
    }

    public Team createTeam(String name, UUID owner, Collection<UUID> members) {
        Team team = new Team(teams.size(), name, owner, members);
        teams.add(team);
        return team;
    }

    public Team GetTeam(boolean isClient, long id) {
        // isClient is ignored here, whereas the real API picks client or server teams by it.
        return teams.stream().filter(team -> team.getID() == id).findFirst().orElse(null);
    }

    public List<ITeam> GetAllTeams(boolean isClient) {
        return new ArrayList<>(teams);
    }
}
