// Stand-in for Minecraft's ServerWorld (intermediary class_3218): a level that belongs to a server.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;

    public class_3218(MinecraftServer server, class_5321<class_1937> registryKey) {
        super(registryKey);
        this.server = server;
    }

    public MinecraftServer method_8503() {
        return server;
    }
}
