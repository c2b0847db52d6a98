// Stand-in for Minecraft's RegistryKeys (intermediary class_7924): the dimension registry's key.
package net.minecraft;

public class class_7924 {
    public static final class_5321<Object> field_41223 = class_5321.ofRegistry(class_2960.method_60654("minecraft:dimension"));
}
