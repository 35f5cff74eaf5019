// Stand-in for Forge 1.20.1 (net.minecraftforge.client.event.ClientPlayerNetworkEvent): client connection events;
// LoggingOut fires when the client leaves a world or server.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {
        }
    }
}
