// Stand-in for Minecraft's dedicated server: its levels by dimension, its players, its user cache
// and its save folder. The game loop itself belongs to the example host (host.ExampleServer).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public class MinecraftServer {
    private final Map<class_5321<class_1937>, class_3218> levels = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324();
    private final class_3312 userCache = new class_3312();
    private final Path saveRoot;

    /** The first dimension id given is the overworld. */
    public MinecraftServer(Path saveRoot, String... dimensionIds) {
        this.saveRoot = saveRoot;
        for (String id : dimensionIds) {
            class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(id));
            levels.put(key, new class_3218(this, key));
        }
    }

    public class_3218 method_30002() {
        return levels.values().iterator().next();
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return levels.get(key);
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_3312 method_3793() {
        return userCache;
    }

    public Path method_27050(class_5218 savePath) {
        return saveRoot.resolve(savePath.relativePath());
    }
}
