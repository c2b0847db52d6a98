// Stand-in for Brigadier's CommandNode: a literal (type null) or an argument node with its
// children, command, requirement and suggestions. Adding a child whose name a child already has
// merges the two, as Brigadier does.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;
    private SuggestionProvider<S> suggestions;

    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public Command<S> getCommand() {
        return command;
    }

    public void setCommand(Command<S> command) {
        this.command = command;
    }

    public void setRequirement(Predicate<S> requirement) {
        this.requirement = requirement;
    }

    public void setSuggestions(SuggestionProvider<S> suggestions) {
        this.suggestions = suggestions;
    }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        node.children.values().forEach(existing::addChild);
    }

    /** The index where this node's text ends when it starts at start. */
    public int end(String input, int start) {
        return type != null ? type.end(input, start) : start + name.length();
    }

    /** The child that reads the input at position: a matching literal first, else an argument. */
    public CommandNode<S> findChild(String input, int position, S source) {
        CommandNode<S> argument = null;
        for (CommandNode<S> child : children.values()) {
            if (!child.requirement.test(source)) {
                continue;
            }
            if (child.type == null) {
                int end = position + child.name.length();
                if (input.startsWith(child.name, position) && (end == input.length() || input.charAt(end) == ' ')) {
                    return child;
                }
            } else if (argument == null && child.type.end(input, position) > position) {
                argument = child;
            }
        }
        return argument;
    }
}
