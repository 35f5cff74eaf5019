// Stand-in for Brigadier (com.mojang.brigadier.CommandDispatcher): a tree of literal commands;
// execute splits the input on spaces, follows the matching literals and runs the reached node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String trimmed = input.trim();
        if (trimmed.isEmpty()) throw new CommandSyntaxException("Unknown or incomplete command: empty input");
        CommandNode<S> node = root;
        // Input is trimmed and runs of spaces are accepted, which Brigadier rejects; only literal
        // children match, while Brigadier also parses argument nodes.
        for (String word : trimmed.split(" +")) {
            CommandNode<S> child = node.getChild(word);
            if (child == null) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input
                        + " (no '" + word + "')");
            }
            node = child;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}
