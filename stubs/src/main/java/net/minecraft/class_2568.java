// Stand-in for Minecraft's HoverEvent (intermediary class_2568): text shown on hover.
package net.minecraft;

public record class_2568(class_2568.class_5247 action, class_2561 value) {
    /** HoverEvent.Action; only SHOW_TEXT is used. */
    public static final class class_5247 {
        public static final class_5247 field_24342 = new class_5247();
    }
}
