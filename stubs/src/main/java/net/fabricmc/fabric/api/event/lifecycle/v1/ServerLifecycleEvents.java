// Stand-in for Fabric API's ServerLifecycleEvents: server starting, started and stopping.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<ServerCallback> SERVER_STARTING = ServerCallback.event();
    public static final Event<ServerCallback> SERVER_STARTED = ServerCallback.event();
    public static final Event<ServerCallback> SERVER_STOPPING = ServerCallback.event();

    private ServerLifecycleEvents() {
    }

    /** One callback shape serves every server event here. */
    @FunctionalInterface
    public interface ServerCallback {
        void onServer(MinecraftServer server);

        static Event<ServerCallback> event() {
            return new Event<>(listeners -> server -> listeners.forEach(listener -> listener.onServer(server)));
        }
    }
}
