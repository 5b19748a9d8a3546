// Stand-in for brigadier's CommandDispatcher (brigadier is not served here): holds the command tree
// and runs a typed line through it, word by word.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        // Brigadier merges a same-named node into the existing one, keeping its children; this
        // stub's addChild replaces it.
        root.addChild(node);
        return node;
    }

    /**
     * Literals are matched first, then arguments; a node whose requirement fails is treated as
     * absent. The last word must reach a node that executes.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Each argument here is exactly one word; Brigadier reads a StringReader, so argument
        // types may consume text across spaces.
        String[] words = input.trim().split("\\s+");
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        for (String word : words) {
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            for (CommandNode<S> child : node.getChildren().values()) {
                if (!child.canUse(source) || child.getType() != null || !child.getName().equals(word)) continue;
                next = child;
                break;
            }
            if (next == null) {
                for (CommandNode<S> child : node.getChildren().values()) {
                    if (!child.canUse(source) || child.getType() == null) continue;
                    try {
                        arguments.put(child.getName(), child.getType().parse(word));
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        argumentError = e;
                    }
                }
            }
            if (next == null) {
                if (argumentError != null) throw argumentError;
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }
}
