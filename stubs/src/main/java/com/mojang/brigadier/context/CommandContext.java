// Stand-in for Brigadier (com.mojang.brigadier.context.CommandContext): the source and input of a
// running command.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;

    public CommandContext(S source, String input) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
