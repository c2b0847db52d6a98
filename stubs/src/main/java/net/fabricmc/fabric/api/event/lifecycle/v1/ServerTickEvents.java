// Stand-in for Fabric API's ServerTickEvents: the end of each server tick.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ServerTickEvents {
    public static final Event<ServerLifecycleEvents.ServerCallback> END_SERVER_TICK = ServerLifecycleEvents.ServerCallback.event();

    private ServerTickEvents() {
    }
}
