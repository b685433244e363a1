/*
 * Checks that every service looked up through ServiceFactory can be built. The main source tree is
 * scanned for getService or createInstance calls that take a class literal, and each simple name
 * is resolved to a full class name. For each interface found, getService must return an instance
 * of it and return the same instance on a second call, and createInstance must also return an
 * instance of it. A second test asserts that looking up an unregistered name throws a
 * RuntimeException.
 */
package kd.hdtc.hrcc.business.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestHome;

class ServiceFactoryTest {

    /**
     * The lookbehind rejects a dot or word character before ServiceFactory, so qualified or longer
     * names such as OtherServiceFactory.getService are skipped; "ServiceFactory . getService(
     * IConfItemEntityService.class" captures IConfItemEntityService.
     */
    private static final Pattern LOOKUP = Pattern.compile("(?<![.\\w])ServiceFactory\\s*\\.\\s*(?:getService|createInstance)\\(\\s*(\\w+)\\.class");

    /** Every interface the product looks up through its ServiceFactory resolves to an implementation that can be built. */
    @Test
    void everyLookedUpServiceResolves(@TempDir Path home) throws Exception {
        TestHome.in(home);
        Map<String, String> lookedUp = lookedUpInterfaces();
        // Without this check, a scan that matched nothing would let the loop pass vacuously.
        assertFalse(lookedUp.isEmpty());
        for (String className : lookedUp.values()) {
            Class<?> type = Class.forName(className);
            Object service = ServiceFactory.getService(type);
            assertInstanceOf(type, service, className);
            // getService must hand out one shared instance per interface, while createInstance is
            // only required to return something of the right type.
            assertSame(service, ServiceFactory.getService(type), className);
            assertInstanceOf(type, ServiceFactory.createInstance(type), className);
        }
    }

    @Test
    void unknownServiceFails() {
        // This uses the overload that looks a service up by name instead of by class.
        assertThrows(RuntimeException.class, () -> ServiceFactory.getService("INoSuchService"));
    }

    /** Simple name -> full name of each interface looked up in src/main/java, resolved through the file's imports or package. */
    private static Map<String, String> lookedUpInterfaces() throws IOException {
        // The map is keyed by simple name, so an interface looked up in many files is checked
        // once, under the resolution of the last file scanned; the TreeMap also keeps the check
        // order stable.
        Map<String, String> found = new TreeMap<>();
        // The path is relative, so the test must run with the module root as its working
        // directory; try-with-resources closes the directory walk.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // The cast to Iterable lets a plain for loop consume the stream, so the checked
            // IOException from readString can propagate, which a lambda body would not allow.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                String text = Files.readString(file);
                Matcher m = LOOKUP.matcher(text);
                while (m.find()) {
                    String name = m.group(1);
                    // An explicit import ending in the name wins; otherwise the name is taken to
                    // be in the file's own package. For example, a file in package a.b that uses
                    // IX.class without importing it yields a.b.IX. Wildcard imports never match
                    // this pattern.
                    Matcher imp = Pattern.compile("import\\s+([\\w.]+\\." + name + ");").matcher(text);
                    Matcher pkg = Pattern.compile("package\\s+([\\w.]+);").matcher(text);
                    found.put(name, imp.find() ? imp.group(1) : (pkg.find() ? pkg.group(1) + "." : "") + name);
                }
            }
        }
        return found;
    }
}
