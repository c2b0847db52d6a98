// Stand-in for Minecraft's ClickEvent (intermediary class_2558): an action run on click.
package net.minecraft;

public record class_2558(class_2558.class_2559 action, String value) {
    /** ClickEvent.Action; only RUN_COMMAND is used. */
    public enum class_2559 {
        field_11750
    }
}
