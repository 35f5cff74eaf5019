// Stand-in for Minecraft 1.20.1 (net.minecraft.client.player.LocalPlayer): the client's own player;
// system (chat) messages sent to it are kept in a list the host can read.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    /** Host: every message passed to sendSystemMessage, oldest first. */
    public final List<Component> systemMessages = new ArrayList<>();

    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        systemMessages.add(message);
    }
}
