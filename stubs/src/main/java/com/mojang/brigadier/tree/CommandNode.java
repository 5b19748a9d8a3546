// Stand-in for brigadier's CommandNode: one word of a command tree, a literal or an argument.
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() { return name; }
    public ArgumentType<?> getType() { return type; }
    public Command<S> getCommand() { return command; }
    public Map<String, CommandNode<S>> getChildren() { return children; }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /**
     * A node registered again under the same name replaces the earlier one, as a command reload does.
     */
    public void addChild(CommandNode<S> child) {
        // Brigadier instead merges into the existing node, keeping its children and taking the new
        // command if set.
        children.put(child.getName(), child);
    }
}
