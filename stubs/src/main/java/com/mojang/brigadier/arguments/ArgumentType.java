// Stand-in for Brigadier's ArgumentType: how far an argument reads and what value it gives.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    int end(String input, int start);

    T parse(String text);
}
