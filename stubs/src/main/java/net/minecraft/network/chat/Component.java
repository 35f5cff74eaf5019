// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.Component): a chat/UI text.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }
}
