/*
 * Stand-in for the HR base library's service scan: finds every concrete class in the given
 * packages and their sub-packages on the classpath (folders and jars alike, through the context
 * class loader, without initialising any class) and maps the simple name of each interface it
 * implements - directly, through its superclasses or through super-interfaces - to the class's
 * full name, for the interfaces declared in the scanned packages or their sub-packages. An
 * implementation's own name does not matter. When two classes implement one interface, the first
 * by class name is kept.
 */
package kd.hdtc.hrdbs.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ServiceFactoryUtils {

    private ServiceFactoryUtils() {
    }

    /**
     * @param scanPackages package names as keys (values are not used)
     * @return simple interface name -> implementing class name
     */
    public static Map<String, String> getServiceInfo(Map<String, String> scanPackages) {
        Map<String, String> services = new LinkedHashMap<>();
        if (scanPackages == null || scanPackages.isEmpty()) {
            return services;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ServiceFactoryUtils.class.getClassLoader();
        }
        Set<String> packages = new TreeSet<>(scanPackages.keySet());
        Set<String> classNames = new TreeSet<>();
        for (String pkg : packages) {
            classNames.addAll(findClassNames(loader, pkg));
        }
        for (String className : classNames) {
            Class<?> type = load(loader, className);
            if (type == null || !isConcrete(type)) {
                continue;
            }
            for (Class<?> service : allInterfaces(type)) {
                if (inPackages(service, packages)) {
                    services.putIfAbsent(service.getSimpleName(), type.getName());
                }
            }
        }
        return services;
    }

    private static Class<?> load(ClassLoader loader, String className) {
        try {
            return Class.forName(className, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            System.err.println("[service scan] skipped " + className + ": " + e);
            return null;
        }
    }

    private static boolean isConcrete(Class<?> type) {
        int modifiers = type.getModifiers();
        return !type.isInterface() && !type.isAnnotation() && !type.isEnum() && !type.isAnonymousClass()
            && !type.isLocalClass() && !type.isSynthetic() && !Modifier.isAbstract(modifiers)
            && (!type.isMemberClass() || Modifier.isStatic(modifiers));
    }

    private static Set<Class<?>> allInterfaces(Class<?> type) {
        Set<Class<?>> found = new HashSet<>();
        Deque<Class<?>> todo = new ArrayDeque<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            todo.addAll(Arrays.asList(c.getInterfaces()));
        }
        while (!todo.isEmpty()) {
            Class<?> next = todo.pop();
            if (found.add(next)) {
                todo.addAll(Arrays.asList(next.getInterfaces()));
            }
        }
        return found;
    }

    private static boolean inPackages(Class<?> type, Collection<String> packages) {
        String pkg = type.getPackageName();
        for (String scanned : packages) {
            if (pkg.equals(scanned) || pkg.startsWith(scanned + ".")) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> findClassNames(ClassLoader loader, String pkg) {
        Set<String> names = new TreeSet<>();
        String folder = pkg.replace('.', '/');
        try {
            Enumeration<URL> roots = loader.getResources(folder);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    scanFolder(toPath(root), pkg, names);
                } else if ("jar".equals(root.getProtocol())) {
                    scanJar(root, folder, names);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot scan package " + pkg, e);
        }
        return names;
    }

    private static Path toPath(URL url) {
        try {
            return Paths.get(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)).toPath();
        }
    }

    private static void scanFolder(Path dir, String pkg, Set<String> names) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(f -> f.getFileName().toString().endsWith(".class")).forEach(f -> {
                String relative = dir.relativize(f).toString().replace(File.separatorChar, '/');
                String binary = relative.substring(0, relative.length() - ".class".length()).replace('/', '.');
                addClassName(pkg + "." + binary, names);
            });
        }
    }

    private static void scanJar(URL root, String folder, Set<String> names) throws IOException {
        URLConnection connection = root.openConnection();
        if (!(connection instanceof JarURLConnection)) {
            return;
        }
        connection.setUseCaches(false);
        String prefix = folder + "/";
        try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                String entry = entries.nextElement().getName();
                if (entry.startsWith(prefix) && entry.endsWith(".class")) {
                    addClassName(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'), names);
                }
            }
        }
    }

    private static void addClassName(String className, Set<String> names) {
        String simple = className.substring(className.lastIndexOf('.') + 1);
        if (!"module-info".equals(simple) && !"package-info".equals(simple)) {
            names.add(className);
        }
    }
}
