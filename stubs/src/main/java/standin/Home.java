/*
 * Stand-in machinery, not part of the platform: the platform home folder that the stand-in works in,
 * given as -Dplatform.home=DIR (a temporary folder when unset). It holds metadata/ (the host's entity
 * definitions), data/ (records, one <entity>.json each), files/ (file service and temp-file cache) and
 * db/ (the H2 database for raw SQL). Opening another home resets every cache registered with onOpen.
 */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Home {

    private static final List<Runnable> ON_OPEN = new CopyOnWriteArrayList<>();
    private static volatile Path dir;

    private Home() {
    }

    public static Path dir() {
        if (dir == null) {
            synchronized (Home.class) {
                if (dir == null) {
                    String home = System.getProperty("platform.home");
                    try {
                        open(home != null ? Paths.get(home) : Files.createTempDirectory("platform-home"));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
        }
        return dir;
    }

    /** Makes the folder the platform home and resets the caches that read the former one. */
    public static synchronized void open(Path home) {
        try {
            for (String sub : new String[]{"metadata", "data", "files", "db"}) {
                Files.createDirectories(home.resolve(sub));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dir = home.toAbsolutePath();
        for (Runnable reset : ON_OPEN) {
            reset.run();
        }
    }

    public static Path sub(String name) {
        return dir().resolve(name);
    }

    /** Registers a reset that runs each time a home is opened. */
    public static void onOpen(Runnable reset) {
        ON_OPEN.add(reset);
    }
}
