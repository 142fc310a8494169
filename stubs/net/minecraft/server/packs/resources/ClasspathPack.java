// Part of the stand-in game, no host class: reads the game's and the mod's resources (assets/, data/) from the classpath.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ClasspathPack {
    private ClasspathPack() {
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ClasspathPack.class.getClassLoader();
    }

    /** Every copy of a resource on the classpath, in classpath order (e.g. "data/brivilia/tags/items/x.json"). */
    public static List<URL> all(String path) {
        try {
            List<URL> urls = new ArrayList<>();
            Enumeration<URL> e = loader().getResources(path);
            while (e.hasMoreElements()) urls.add(e.nextElement());
            return urls;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Opens the first copy of a resource, or returns null when there is none. */
    public static InputStream open(String path) {
        return loader().getResourceAsStream(path);
    }

    /** Resource paths under root (e.g. "data/") whose path relative to the classpath ends with suffix. */
    public static List<String> list(String root, String suffix) {
        TreeSet<String> found = new TreeSet<>();
        String dir = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
        for (URL url : all(dir)) {
            try {
                if ("file".equals(url.getProtocol())) {
                    Path base = Paths.get(url.toURI());
                    try (Stream<Path> walk = Files.walk(base)) {
                        walk.filter(Files::isRegularFile).forEach(p -> {
                            String rel = dir + "/" + base.relativize(p).toString().replace('\\', '/');
                            if (rel.endsWith(suffix)) found.add(rel);
                        });
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection c = (JarURLConnection) url.openConnection();
                    c.setUseCaches(false);
                    try (JarFile jar = c.getJarFile()) {
                        for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                            String name = en.nextElement().getName();
                            if (name.startsWith(dir + "/") && name.endsWith(suffix)) found.add(name);
                        }
                    }
                }
            } catch (IOException | URISyntaxException ex) {
                throw new IllegalStateException("cannot list " + url, ex);
            }
        }
        return new ArrayList<>(found);
    }
}
