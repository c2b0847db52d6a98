// Stand-in for Create Numismatics' bank data: one set of accounts per server.
package dev.ithundxr.createnumismatics.content.backend;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public class BankSavedData {
    private static final Map<MinecraftServer, BankSavedData> BY_SERVER = new WeakHashMap<>();

    private final Map<UUID, BankAccount> accounts = new HashMap<>();

    public static BankSavedData load(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new BankSavedData());
    }

    public Map<UUID, BankAccount> getAccounts() {
        return accounts;
    }

    public void setDirty() {
    }
}
