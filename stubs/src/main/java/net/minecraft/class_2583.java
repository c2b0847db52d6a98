// Stand-in for Minecraft's Style (intermediary class_2583): the hover and click events of a text.
package net.minecraft;

public class class_2583 {
    public static final class_2583 EMPTY = new class_2583(null, null);

    private final class_2568 hoverEvent;
    private final class_2558 clickEvent;

    private class_2583(class_2568 hoverEvent, class_2558 clickEvent) {
        this.hoverEvent = hoverEvent;
        this.clickEvent = clickEvent;
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(hoverEvent, clickEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(hoverEvent, clickEvent);
    }
}
