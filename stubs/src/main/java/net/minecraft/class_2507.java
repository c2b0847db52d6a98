// Stand-in for Minecraft's NbtIo (intermediary class_2507). The game's binary NBT format is part
// of the engine and is not rebuilt here: reading a player data file always fails with an IOException.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Path;

public class class_2507 {
    public static class_2487 method_10633(Path file) throws IOException {
        throw new IOException("NBT files are not read by the Minecraft stand-in: " + file);
    }
}
