// Stand-in for Brigadier's CommandDispatcher (not the real library): a tree of literal commands run from a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** A root literal registered again (from another class) is merged into the first one. */
    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Runs a line such as "tetris arena build"; words the source may not use count as unknown. */
    public int execute(String input, S source) throws CommandSyntaxException {
        LiteralArgumentBuilder<S> node = root;
        for (String word : input.trim().split(" +")) {
            node = child(node, word, source);
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }

    private LiteralArgumentBuilder<S> child(LiteralArgumentBuilder<S> node, String word, S source) throws CommandSyntaxException {
        for (LiteralArgumentBuilder<S> child : node.getArguments()) {
            if (child.getLiteral().equals(word) && child.getRequirement().test(source)) {
                return child;
            }
        }
        throw new CommandSyntaxException("Unknown or incomplete command: " + word);
    }
}
