// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): who runs a command
// (a player or the console), where, with which permission level; it keeps the feedback and
// error lines the command sends, in order, so the host can print them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_3222 player;
    private final int permissionLevel;
    private final List<String> messages = new ArrayList<>();

    /** A player's source, or the console's when player is null (permission level 4, overworld). */
    public class_2168(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
        this.world = player != null ? player.getWorld() : server.method_30002();
        this.permissionLevel = player != null ? player.getPermissionLevel() : 4;
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public class_3222 method_44023() {
        return player;
    }

    public class_3222 method_9207() {
        if (player == null) {
            throw new IllegalStateException("A player is required to run this command here");
        }
        return player;
    }

    public class_3218 method_9225() {
        return world;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        messages.add(feedback.get().getString());
    }

    public void method_9213(class_2561 error) {
        messages.add(error.getString());
    }
}
