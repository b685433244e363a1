/*
 * Runs the preset data sync task against a temporary home built by the shared helper, then checks
 * three things: the ids of stored records, the ordered service calls with their rows, and whether
 * the task's schedule is still enabled. The first test runs once with isRepeatExecution "false"
 * and expects the full push sequence and the schedule switched off. The second test checks two
 * cases that leave the schedule on: a run without parameters, and a run whose item push throws.
 */
package kd.hdtc.hrcc.business.task;

import static kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfItemSyncServiceImplTest.calls;
import static kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfItemSyncServiceImplTest.home;
import static kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfItemSyncServiceImplTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import standin.Store;
import standin.TestHome;

class ConfItemPresetDataSyncTaskTest {

    private static final String SCHEDULE = "3V2XOO4D5QB9";

    /**
     * Reads schedules.<schedule>.enabled from data/_schedules.json in the home; the schedule's
     * entry must exist, or the chained lookup fails.
     */
    static boolean enabled(TestHome home, String schedule) throws Exception {
        JSONObject state = JSON.parseObject(Files.readString(home.dir().resolve("data/_schedules.json")));
        return state.getJSONObject("schedules").getJSONObject(schedule).getBooleanValue("enabled");
    }

    private static List<Object> ids(String entity) {
        // Loads every stored record of the entity, selecting only "id", and returns their primary
        // keys in store order.
        return Arrays.stream(Store.load(entity, null, null, "id")).map(o -> o.getPkValue()).toList();
    }

    /** T7: clears the platform, pushes the built-in and preset tree and items, rebuilds the schemes, turns itself off. */
    @Test
    void refreshesThePresetConfigurationOnce(@TempDir Path dir) throws Exception {
        TestHome home = home(dir, "{}");
        // The "false" repeat flag is what lets the task switch its schedule off, as checked at the
        // end of this test.
        new ConfItemPresetDataSyncTask().execute(RequestContext.get(), Map.of("isRepeatExecution", "false"));
        assertEquals(List.of(950L), ids("ricc_configitemthree"));
        assertEquals(List.of(900L), ids("ricc_configitems"));
        assertEquals(List.of(960L), ids("ricc_packscheme"));
        List<JSONObject> calls = calls(home);
        // Each tree save is followed by its item save, twice over, and the scheme save comes last.
        assertEquals(List.of("configItemService.saveConfigTree", "configItemService.saveConfigItem",
            "configItemService.saveConfigTree", "configItemService.saveConfigItem", "packSchemeService.savePackScheme"),
            calls.stream().map(c -> c.getString("call")).toList());
        assertEquals("HDTC", row(calls.get(0), 1830015537464390656L).getString("number"));
        assertEquals("hrcc_relentityconf", row(calls.get(1), 1863125442597232640L).getString("page.number"));
        // The second tree push carries three rows, and the item push after it carries items 201
        // and 202.
        assertEquals(3, calls.get(2).getJSONArray("rows").size());
        assertEquals(List.of(201L, 202L), calls.get(3).getJSONArray("rows").stream()
            .map(r -> ((JSONObject) r).getLong("id")).sorted().toList());
        // one scheme per cloud and per cloud_app, a known number keeping its fixed id
        assertEquals(List.of("HR", "HR_app", "HR_hspm"), calls.get(4).getJSONArray("rows").stream()
            .map(r -> ((JSONObject) r).getString("number")).toList());
        // Scheme 2096509960656566276 gets two entries and a name starting with "HR cloud".
        assertEquals(2, row(calls.get(4), 2096509960656566276L).getJSONArray("packschemeentry").size());
        assertTrue(row(calls.get(4), 2096509960656566276L).getString("name").startsWith("HR cloud"));
        assertEquals(201L, row(calls.get(4), 2096509960656566283L).getJSONArray("packschemeentry").getJSONObject(0).getLongValue("itemid"));
        assertEquals(false, enabled(home, SCHEDULE));
    }

    /** The schedule stays on for repeated runs, and after a failed push, which stops the run before the schemes. */
    @Test
    void scheduleStaysOnWhenRepeatedOrFailed(@TempDir Path dir) throws Exception {
        TestHome home = home(dir, "{}");
        // An empty parameter map counts as a repeated run, so the schedule stays enabled.
        new ConfItemPresetDataSyncTask().execute(RequestContext.get(), Map.of());
        assertEquals(true, enabled(home, SCHEDULE));
        // A separate subfolder keeps this home apart from the first one; the fixture marks item
        // 205 as system preset, which makes the item push throw.
        home = home(dir.resolve("failed"), "{\"hrcc_configitems\":[{\"id\":205,\"issyspreset\":true}]}");
        ConfItemPresetDataSyncTask task = new ConfItemPresetDataSyncTask();
        assertThrows(KDBizException.class, () -> task.execute(RequestContext.get(), Map.of("isRepeatExecution", "false")));
        assertEquals(true, enabled(home, SCHEDULE));
        List<JSONObject> calls = calls(home);
        // The last recorded call is the item save, so savePackScheme never ran.
        assertEquals("configItemService.saveConfigItem", calls.get(calls.size() - 1).getString("call"));
        // The scheme records of the home remain: 960, 961 and the fixed-id scheme.
        assertEquals(List.of(960L, 961L, 2096509960656566283L), ids("ricc_packscheme"));
    }
}
