// Stand-in for Lightman's Currency's team bank reference: the bank of a team that has one.
package io.github.lightman314.lightmanscurrency.api.money.bank.reference.builtin;

import io.github.lightman314.lightmanscurrency.api.money.bank.BankAccount;
import io.github.lightman314.lightmanscurrency.api.teams.Team;
import io.github.lightman314.lightmanscurrency.api.teams.TeamAPI;

public record TeamBankReference(long teamID) {
    public static TeamBankReference of(long teamID) {
        return new TeamBankReference(teamID);
    }

    public BankAccount get() {
        Team team = TeamAPI.getApi().GetTeam(false, teamID);
        return team != null && team.hasBankAccount() ? team.getBankAccount() : null;
    }
}
