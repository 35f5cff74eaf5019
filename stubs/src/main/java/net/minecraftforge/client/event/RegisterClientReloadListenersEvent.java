// Stand-in for Forge 1.20.1 (net.minecraftforge.client.event.RegisterClientReloadListenersEvent): MOD-bus event
// collecting client resource reload listeners; the host runs them on a resource reload.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Host: the listeners registered while the event was posted. */
    public List<PreparableReloadListener> getListeners() {
        return List.copyOf(listeners);
    }
}
