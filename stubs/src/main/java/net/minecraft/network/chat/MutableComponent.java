// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.MutableComponent): a plain literal text.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;

    public MutableComponent(String text) {
        this.text = text == null ? "" : text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        // This stub compares text only; Minecraft's version also compares style and siblings.
        return other instanceof MutableComponent component && component.text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
