package com.example.flan_rent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Starts the mod the way the example host does (host.ExampleServer: fabric.mod.json entrypoint,
 * server events, commands), in a class loader of its own, so every start begins with fresh static
 * state, as a new server process would, while config/ and flan_rent_data/ in the working
 * directory carry over to the next start.
 */
final class TestServer implements AutoCloseable {
    private final URLClassLoader loader;
    private final Function<String, List<String>> host;
    /** The class loader the host loads the mod in; the host leaves it as the thread's context class loader. */
    private final ClassLoader modLoader;

    @SuppressWarnings("unchecked")
    TestServer(String mods) throws Exception {
        URL[] classPath = {
            location("host.ExampleServer"),
            location("com.google.gson.Gson"),
            location("org.slf4j.LoggerFactory"),
            location("org.slf4j.simple.SimpleLogger"),
        };
        ClassLoader testLoader = Thread.currentThread().getContextClassLoader();
        loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader());
        try {
            host = (Function<String, List<String>>) loader.loadClass("host.ExampleServer")
                    .getConstructor(String.class).newInstance(mods);
            modLoader = Thread.currentThread().getContextClassLoader();
        } finally {
            Thread.currentThread().setContextClassLoader(testLoader);
        }
    }

    /** Deletes what an earlier test saved in the working directory. */
    static void cleanWorkingDirectory() throws IOException {
        for (String folder : new String[] {"config", "flan_rent_data"}) {
            Path path = Path.of(folder);
            if (Files.exists(path)) {
                try (Stream<Path> files = Files.walk(path)) {
                    for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(file);
                    }
                }
            }
        }
    }

    private static URL location(String className) throws ClassNotFoundException {
        return Class.forName(className).getProtectionDomain().getCodeSource().getLocation();
    }

    /** Runs the lines through the host and returns all it printed, one line each. */
    String run(String... lines) {
        ClassLoader testLoader = Thread.currentThread().getContextClassLoader();
        List<String> out = new ArrayList<>();
        try {
            Thread.currentThread().setContextClassLoader(modLoader);
            for (String line : lines) {
                out.addAll(host.apply(line));
            }
        } finally {
            Thread.currentThread().setContextClassLoader(testLoader);
        }
        return String.join("\n", out);
    }

    /** Lets the wall-clock intervals of the rent check (a minute) and the co-owner check (30 s) pass. */
    void intervalsPassed() throws Exception {
        setStatic("com.example.flan_rent.events.RentCollectionListener", "lastCollectionCheckTime", 0L);
        setStatic("com.example.flan_rent.events.CoOwnerRemovalListener", "lastCheckTime", 0L);
    }

    /** Moves a loaded plot's creation and last collection back by a day and an hour, making rent due. */
    void dayPassed(String shopName) throws Exception {
        Object shop = ((Map<?, ?>) getStatic("com.example.flan_rent.commands.AdminCommands", "rentalShops")).get(shopName);
        for (String field : new String[] {"createdDate", "lastRentCollectionDate"}) {
            long value = shop.getClass().getField(field).getLong(shop);
            shop.getClass().getField(field).setLong(shop, value == 0 ? 0 : value - 25 * 60 * 60 * 1000L);
        }
    }

    private Object getStatic(String className, String fieldName) throws Exception {
        Field field = modLoader.loadClass(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    private void setStatic(String className, String fieldName, Object value) throws Exception {
        Field field = modLoader.loadClass(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Override
    public void close() throws IOException {
        run("stop");
        loader.close();
    }
}
