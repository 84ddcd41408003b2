// Stand-in for Minecraft's Holder (not the real game): a wrapped registry value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
