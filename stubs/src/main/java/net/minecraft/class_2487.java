// Stand-in for Minecraft's NbtCompound (intermediary class_2487): named values, as far as the mod reads them.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean method_10545(String key) {
        return values.containsKey(key);
    }

    public String method_10558(String key) {
        Object value = values.get(key);
        return value instanceof String text ? text : "";
    }

    public Set<String> method_10541() {
        return values.keySet();
    }

    public Object method_10580(String key) {
        return values.get(key);
    }
}
