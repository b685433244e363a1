/*
 * Runs the transfer data upgrade task on fixture homes and checks the recorded push and the
 * schedule flag. It also reads each record's "ishismod,iscontrolentity" pair after the run. A
 * successful run pushes the valid items once, writes the flags onto items and their relations, and
 * disables the schedule. A failing run throws KDBizException and leaves the schedule on.
 */
package kd.hdtc.hrcc.business.task.dataupgrade;

import static kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfItemSyncServiceImplTest.calls;
import static kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfItemSyncServiceImplTest.home;
import static kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfItemSyncServiceImplTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.Store;
import standin.TestHome;

class TransferDataUpgradeTaskTest {

    private static final String SCHEDULE = "5LK0NFL4JGZ6";

    private static boolean enabled(TestHome home) throws Exception {
        JSONObject state = JSON.parseObject(Files.readString(home.dir().resolve("data/_schedules.json")));
        return state.getJSONObject("schedules").getJSONObject(SCHEDULE).getBooleanValue("enabled");
    }

    /** "ishismod,iscontrolentity" of the record, e.g. "true,false". */
    private static String flags(String entity, long id) {
        // Takes element 0 without a check, so the record must exist under that id.
        DynamicObject record = Store.loadByPks(entity, null, new Object[]{id})[0];
        return record.getBoolean("ishismod") + "," + record.getBoolean("iscontrolentity");
    }

    /** T8: re-pushes the valid preset items, writes the flags from metadata onto items and relations, turns itself off. */
    @Test
    void upgradesValidItemsAndTheirRelations(@TempDir Path dir) throws Exception {
        // Item 205 has bizdatastate "0", and the single push carries two rows, so 205 is left out
        // of it.
        TestHome home = home(dir, "{\"hrcc_configitems\":[{\"id\":205,\"bizdatastate\":\"0\"}]}");
        new TransferDataUpgradeTask().execute(RequestContext.get(), Map.of());
        List<JSONObject> calls = calls(home);
        assertEquals(1, calls.size());
        assertEquals(2, calls.get(0).getJSONArray("rows").size());
        assertEquals(",packet,", row(calls.get(0), 202).getString("comparetype"));
        assertEquals("false,true", flags("hrcc_configitems", 201));
        assertEquals("true,false", flags("hrcc_configitems", 202));
        // Relations 301 and 302 get the same flag pairs as items 201 and 202; relation 303 keeps
        // "false,false".
        assertEquals("false,true", flags("hrcc_relentityconf", 301));
        assertEquals("true,false", flags("hrcc_relentityconf", 302));
        assertEquals("false,false", flags("hrcc_relentityconf", 303));
        assertEquals(false, enabled(home));
    }

    /**
     * An item without metadata: as a custom item it is named in the failure after the others were written;
     * as a preset item its push fails first and nothing is written. The schedule stays on.
     */
    @Test
    void itemWithoutMetadataFailsTheUpgrade(@TempDir Path dir) throws Exception {
        TestHome home = home(dir, "{}");
        KDBizException error = assertThrows(KDBizException.class, () -> new TransferDataUpgradeTask().execute(RequestContext.get(), Map.of()));
        // The message argument shows the actual code when the prefix check fails.
        assertTrue(error.getErrorCode().getCode().startsWith("[demo_missing]"), error.getErrorCode().getCode());
        // These values match the successful run, so the other records were written before the
        // missing-metadata failure was thrown.
        assertEquals("true,false", flags("hrcc_configitems", 202));
        assertEquals("true,false", flags("hrcc_relentityconf", 302));
        assertEquals("false,false", flags("hrcc_relentityconf", 303));
        assertEquals(true, enabled(home));

        // With 205 marked system preset, its push fails before any flags are written.
        home = home(dir.resolve("preset"), "{\"hrcc_configitems\":[{\"id\":205,\"issyspreset\":true}]}");
        assertThrows(KDBizException.class, () -> new TransferDataUpgradeTask().execute(RequestContext.get(), Map.of()));
        // Item 202 still holds "false,false", unlike after the custom-item run, so nothing was
        // written.
        assertEquals("false,false", flags("hrcc_configitems", 202));
        assertEquals("true,false", flags("hrcc_relentityconf", 301));
        assertEquals(true, enabled(home));
    }
}
