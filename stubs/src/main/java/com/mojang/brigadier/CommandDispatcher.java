// Stand-in for Brigadier's CommandDispatcher: a tree of literal and argument nodes. execute walks
// the tree word by word (literals first, then arguments; a node whose requirement fails is not
// found) and runs the command of the last node matched.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs a command line (without the leading slash); unknown or incomplete input throws. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        int position = 0;
        while (position < input.length()) {
            CommandNode<S> next = node.findChild(input, position, source);
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input.substring(0, position) + "<--[HERE]");
            }
            int end = next.end(input, position);
            if (next.getType() != null) {
                arguments.put(next.getName(), next.getType().parse(input.substring(position, end)));
            }
            node = next;
            position = end;
            while (position < input.length() && input.charAt(position) == ' ') {
                position++;
            }
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input + "<--[HERE]");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
