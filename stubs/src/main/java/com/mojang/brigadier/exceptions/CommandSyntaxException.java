// Stand-in for Brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException): an unknown or
// incomplete command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
