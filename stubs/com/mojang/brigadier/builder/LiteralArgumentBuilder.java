// Stand-in for Brigadier's LiteralArgumentBuilder (not the real library): a literal word with its requirement, command and children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralArgumentBuilder<S> {
    private final String literal;
    private final Map<String, LiteralArgumentBuilder<S>> arguments = new LinkedHashMap<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    /**
     * Adds a child. A child of the same name is merged as Brigadier merges nodes: the first one's
     * requirement stays, a new command replaces the old, and the grandchildren are merged in turn.
     */
    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        LiteralArgumentBuilder<S> existing = arguments.putIfAbsent(child.literal, child);
        if (existing != null) {
            if (child.command != null) {
                existing.command = child.command;
            }
            child.arguments.values().forEach(existing::then);
        }
        return this;
    }

    public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public String getLiteral() {
        return literal;
    }

    public Collection<LiteralArgumentBuilder<S>> getArguments() {
        return arguments.values();
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }
}
