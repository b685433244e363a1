/*
 * Test support: a platform home in a temporary folder, filled with entity definitions and records
 * the way a host's home holds them, then opened so that the stand-in reads it afresh.
 */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.context.RequestContext;

public final class TestHome {

    private final Path dir;

    private TestHome(Path dir) {
        this.dir = dir;
    }

    /** A home in the folder, with a request context of user 1 in zh_CN. */
    public static TestHome in(Path dir) {
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(1L);
        ctx.setUserName("tester");
        ctx.setTenantId("tenant");
        ctx.setAccountId("account");
        RequestContext.set(ctx);
        TestHome home = new TestHome(dir);
        Home.open(dir);
        return home;
    }

    /** Adds an entity definition (the JSON of one entity) to the home's metadata/. */
    public TestHome entity(String json) {
        String number = com.alibaba.fastjson.JSON.parseObject(json).getString("number");
        return write("metadata/" + number + ".json", json);
    }

    /** Sets the stored records of an entity (a JSON array) in the home's data/. */
    public TestHome records(String entity, String jsonArray) {
        return write("data/" + entity + ".json", jsonArray);
    }

    /** Opens the home again, so that definitions and records written since are read. */
    public TestHome open() {
        Home.open(dir);
        return this;
    }

    public Path dir() {
        return dir;
    }

    private TestHome write(String name, String text) {
        try {
            Path file = dir.resolve(name);
            Files.createDirectories(file.getParent());
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }
}
