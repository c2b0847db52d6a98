// Stand-in for Minecraft's World (intermediary class_1937): a level, known by its dimension key.
package net.minecraft;

public class class_1937 {
    private final class_5321<class_1937> registryKey;

    public class_1937(class_5321<class_1937> registryKey) {
        this.registryKey = registryKey;
    }

    public class_5321<class_1937> method_27983() {
        return registryKey;
    }
}
