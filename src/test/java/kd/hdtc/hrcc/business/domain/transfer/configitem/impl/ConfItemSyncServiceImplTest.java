/*
 * Checks IConfItemSyncService, which pushes config items, config groups, deletions and pack
 * schemes to a transfer platform app. home builds a temporary home from ENTITIES and RECORDS,
 * merges in the test's changes by id and opens it, and only then is the service fetched. The
 * remote calls are read from a log file under the home by calls, which turns each line into the
 * app, the call name and the first-argument rows; row and relyIds then pick out one sent row and
 * the ids of the items it relies on. The app is ricc unless the product system property names
 * another.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.exception.KDBizException;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemeEntryParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemePresetParamBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfItemSyncService;
import kd.hdtc.hrdbs.common.util.ExternalProductTypeUtils;
import standin.TestHome;

public class ConfItemSyncServiceImplTest {

    /** Platform pages and business entities; demo_missing (item 205) has no definition. */
    private static final String ENTITIES = """
        [{"number":"bos_entityobject","pkType":"string","fields":[{"name":"number","type":"text"}]},
         {"number":"bos_org","fields":[{"name":"number","type":"text"}]},
         {"number":"ricc_configitems","fields":[{"name":"number","type":"text"},{"name":"enable","type":"text"},
           {"name":"page","type":"basedata","entity":"bos_entityobject"}]},
         {"number":"iptm_configitems","fields":[{"name":"number","type":"text"},{"name":"enable","type":"text"},
           {"name":"page","type":"basedata","entity":"bos_entityobject"}]},
         {"number":"ricc_configitemthree","fields":[{"name":"number","type":"text"}]},
         {"number":"ricc_packscheme","fields":[{"name":"number","type":"text"}]},
         {"number":"demo_school","baseDataControl":true,"fields":[{"name":"number","type":"text"},{"name":"issyspreset","type":"boolean"}]},
         {"number":"demo_position","historyModel":true,"fields":[{"name":"number","type":"text"},
           {"name":"school","type":"basedata","entity":"demo_school"},{"name":"org","type":"basedata","entity":"bos_org"}]},
         {"number":"demo_staff","fields":[{"name":"position","type":"basedata","entity":"demo_position"}]},
         {"number":"demo_old","fields":[{"name":"school","type":"basedata","entity":"demo_school"}]}]""";

    /** Records by entity: preset groups HR / HR.hspm / HR.app, custom groups mine / mine.c_sub; items 201-205. */
    private static final String RECORDS = """
        {"bos_entityobject":[{"id":"demo_school","number":"demo_school"},{"id":"demo_position","number":"demo_position"},
           {"id":"demo_staff","number":"demo_staff"},{"id":"demo_old","number":"demo_old"},
           {"id":"demo_missing","number":"demo_missing"},{"id":"bos_org","number":"bos_org"}],
         "hrcc_configtree":[
           {"id":101,"number":"HR","name":"HR cloud","level":1,"longnumber":"HR","issyspreset":true,"enable":"1"},
           {"id":102,"number":"hspm","name":"Staff","parent":101,"level":2,"longnumber":"HR.hspm","issyspreset":true,"enable":"1"},
           {"id":103,"number":"app","name":"Demo app","parent":101,"level":2,"longnumber":"HR.app","issyspreset":true,"enable":"1"},
           {"id":104,"number":"mine","name":"Mine","level":1,"longnumber":"mine","issyspreset":false,"enable":"1"},
           {"id":105,"number":"c_sub","name":"Sub","parent":104,"level":2,"longnumber":"mine.c_sub","issyspreset":false,"enable":"0"}],
         "hrcc_configitems":[
           {"id":201,"number":"demo_school","name":"School","group":102,"bizentity":"demo_school","issyspreset":true,"bizdatastate":"1","enable":"1"},
           {"id":202,"number":"demo_position","name":"Position","group":103,"bizentity":"demo_position","issyspreset":true,"bizdatastate":"1","enable":"1"},
           {"id":203,"number":"demo_staff","name":"Staff","group":105,"bizentity":"demo_staff","confignumber":"my_staff","issyspreset":false,"bizdatastate":"1","enable":"1"},
           {"id":204,"number":"demo_old","name":"Old","group":102,"bizentity":"demo_old","issyspreset":true,"bizdatastate":"0","enable":"1"},
           {"id":205,"number":"demo_missing","name":"Missing","group":104,"bizentity":"demo_missing","issyspreset":false,"bizdatastate":"1","enable":"1"}],
         "hrcc_relentityconf":[{"id":301,"configitem":202,"relentity":"demo_school","ishismod":true},
           {"id":302,"configitem":203,"relentity":"demo_position"},{"id":303,"configitem":205,"relentity":"demo_position"}],
         "ricc_configitems":[{"id":2023160316321602560,"number":"fixed","enable":"1","page":"demo_old"},
           {"id":204,"number":"demo_old","enable":"1","page":"demo_old"},{"id":900,"number":"org","enable":"1","page":"bos_org"}],
         "iptm_configitems":[{"id":910,"number":"org","enable":"1","page":"bos_org"}],
         "ricc_configitemthree":[{"id":2281376531173550080,"number":"fixed"},{"id":950,"number":"other"}],
         "ricc_packscheme":[{"id":2096509960656566283,"number":"HR_hspm"},{"id":961,"number":"HR"},{"id":960,"number":"HR_app"}],
         "_schedules":{"schedules":{"3V2XOO4D5QB9":{"id":"3V2XOO4D5QB9","enabled":true},
           "5LK0NFL4JGZ6":{"id":"5LK0NFL4JGZ6","enabled":true}},"tasks":{}}}""";

    /** A home with the entities and records above; the changes (JSON objects by entity) are merged into records by id. */
    public static TestHome home(Path dir, String changes) {
        TestHome home = TestHome.in(dir);
        for (Object entity : JSON.parseArray(ENTITIES)) {
            home.entity(entity.toString());
        }
        JSONObject records = JSON.parseObject(RECORDS);
        JSONObject update = JSON.parseObject(changes);
        // Each change row overwrites the fields of the record with the same id and keeps the
        // fields it does not name, or is appended when no record has that id. For example,
        // {"id":201,"bizdatastate":"0"} only invalidates item 201, while iptm rows 911 and 912 are
        // added. The entity must already be a key of RECORDS, because its array is read without a
        // null check.
        for (String entity : update.keySet()) {
            for (Object change : update.getJSONArray(entity)) {
                JSONObject row = (JSONObject) change;
                records.getJSONArray(entity).stream().map(JSONObject.class::cast)
                    .filter(r -> r.get("id").equals(row.get("id"))).findFirst()
                    .ifPresentOrElse(r -> r.putAll(row), () -> records.getJSONArray(entity).add(row));
            }
        }
        // Every top-level key of RECORDS, including the _schedules object, is handed over as JSON
        // text under its own name.
        records.forEach((entity, rows) -> home.records(entity, rows.toString()));
        // The opened home is returned so that a test can later read its call log through calls.
        return home.open();
    }

    /** The calls made to the transfer platform so far: app, "service.method" and the one list argument. */
    public static List<JSONObject> calls(TestHome home) {
        List<JSONObject> calls = new ArrayList<>();
        try {
            // The log path is relative to the home directory; when the file is absent no call was
            // made, and the result is an empty list rather than an error.
            Path log = home.dir().resolve("data/remote-calls.jsonl");
            for (String line : Files.exists(log) ? Files.readAllLines(log) : List.<String>of()) {
                JSONObject entry = JSON.parseObject(line);
                JSONObject call = new JSONObject();
                call.put("app", entry.getString("app"));
                call.put("call", entry.getString("service") + "." + entry.getString("method"));
                // Only the first argument is kept, read as a JSON array, so every call checked
                // here carries its rows or ids as that first argument.
                call.put("rows", entry.getJSONArray("args").getJSONArray(0));
                calls.add(call);
            }
        } catch (IOException e) {
            // Rethrown unchecked so that tests can call the helper without a throws clause.
            throw new UncheckedIOException(e);
        }
        return calls;
    }

    /** The row sent with this id in a call. */
    public static JSONObject row(JSONObject call, long id) {
        // Ids are compared numerically through getLongValue, so a row matches whether its id was
        // sent as an int or a long; the result is null when the call has no such row.
        return call.getJSONArray("rows").stream().map(JSONObject.class::cast)
            .filter(r -> r.getLongValue("id") == id).findFirst().orElse(null);
    }

    static Set<String> relyIds(JSONObject item) {
        Set<String> ids = new TreeSet<>();
        // Ids are read as strings and collected in a TreeSet, so duplicates and order do not
        // affect the set comparisons.
        item.getJSONArray("relyitementry").forEach(r -> ids.add(((JSONObject) r).getString("relyitem.id")));
        return ids;
    }

    private static IConfItemSyncService service() {
        return ServiceFactory.getService(IConfItemSyncService.class);
    }

    /** T6: a preset and a custom item are published with their page, group, code and the items their F7 fields rely on. */
    @Test
    void publishesItemsWithTheItemsTheyRelyOn(@TempDir Path dir) {
        TestHome home = home(dir, "{}");
        // With no changes and the product property unset, a single saveConfigItem call to ricc
        // carries both items, and a null second argument is accepted.
        JSONObject result = service().syncConfigItem(List.of(202L, 203L), null);
        assertEquals("true", result.getString("success"));
        List<JSONObject> calls = calls(home);
        assertEquals(1, calls.size());
        assertEquals("ricc", calls.get(0).getString("app"));
        assertEquals("configItemService.saveConfigItem", calls.get(0).getString("call"));
        // Item 202 is sent under its own number, with its bizentity as the page and the number of
        // its group 103.
        JSONObject position = row(calls.get(0), 202);
        assertEquals("demo_position", position.getString("number"));
        assertEquals("demo_position", position.getString("page.number"));
        assertEquals("app", position.getString("group.number"));
        assertEquals("microService", position.getString("importtype"));
        assertEquals("IConfigItemService", position.getJSONObject("microParam").getString("servicename"));
        // school -> the hrcc item 201, org -> the platform's own item 900
        assertEquals(Set.of("201", "900"), relyIds(position));
        // Item 203 is sent under its confignumber my_staff rather than its number, as a custom
        // item. It relies on 202 because demo_staff's position field points at demo_position,
        // whose item is 202.
        JSONObject staff = row(calls.get(0), 203);
        assertEquals("my_staff", staff.getString("number"));
        assertEquals(false, staff.getBoolean("ispreset"));
        assertEquals(Set.of("202"), relyIds(staff));
    }

    /**
     * Dependencies: an entity with an hrcc item counts only when that item is valid; other entities take the
     * enabled items of the environment's platform app, whose services get every call.
     */
    @Test
    void dependenciesComeFromValidItemsThenThePlatformOfTheEnvironment(@TempDir Path dir) {
        // Item 201 becomes invalid, and iptm gains an enabled school item 911 and a disabled org
        // item 912.
        TestHome home = home(dir, """
            {"hrcc_configitems":[{"id":201,"bizdatastate":"0"}],
             "iptm_configitems":[{"id":911,"number":"school","enable":"1","page":"demo_school"},
               {"id":912,"number":"org2","enable":"0","page":"bos_org"}]}""");
        // Makes iptm the platform app for all three calls; the finally block clears it, so later
        // tests are back on ricc even when a call throws.
        System.setProperty(ExternalProductTypeUtils.PRODUCT_PROPERTY, "iptm");
        try {
            service().syncConfigItem(List.of(202L), true);
            service().batchDelConfigItem(List.of(204L));
            service().delSysConfigTrees(List.of(105L));
        } finally {
            System.clearProperty(ExternalProductTypeUtils.PRODUCT_PROPERTY);
        }
        List<JSONObject> calls = calls(home);
        assertEquals(List.of("iptm", "iptm", "iptm"), calls.stream().map(c -> c.getString("app")).toList());
        // School has an hrcc item that is now invalid, so it adds nothing and iptm item 911 is not
        // used in its place. Org takes only the enabled iptm item 910 and skips 912 and the ricc
        // item 900.
        assertEquals(Set.of("910"), relyIds(row(calls.get(0), 202)));
        assertEquals("configItemService.delConfigItems", calls.get(1).getString("call"));
        // Deletions send the bare ids as the single list argument: item 204, then tree node 105.
        assertEquals(List.of(204), calls.get(1).getJSONArray("rows"));
        assertEquals("configItemService.delConfigTrees", calls.get(2).getString("call"));
        assertEquals(List.of(105), calls.get(2).getJSONArray("rows"));
    }

    /** An item whose entity has no metadata is left out; the others are still pushed, then the call fails naming it. */
    @Test
    void itemWithoutMetadataIsLeftOutAndNamed(@TempDir Path dir) {
        TestHome home = home(dir, "{}");
        // Item 205's entity demo_missing has no definition, so the call throws KDBizException with
        // an error code that starts with that entity number and a comma.
        KDBizException error = assertThrows(KDBizException.class, () -> service().syncConfigItem(List.of(201L, 205L), null));
        assertTrue(error.getErrorCode().getCode().startsWith("demo_missing,"), error.getErrorCode().getCode());
        List<JSONObject> calls = calls(home);
        // The exception comes after the push: one call was still made, and it carries only item
        // 201.
        assertEquals(1, calls.size());
        assertEquals(1, calls.get(0).getJSONArray("rows").size());
        assertEquals("demo_school", row(calls.get(0), 201).getString("number"));
    }

    /** Groups of one kind are sent parents first; custom numbers get the c_ prefix once, a disabled group goes as "0". */
    @Test
    void treeNodesOfOneKindWithTheirParents(@TempDir Path dir) {
        TestHome home = home(dir, "{}");
        // A null id with false sends the custom groups mine and c_sub, and id 102 with true sends
        // that preset group; the unknown id 999 returns an empty result and makes no call.
        service().syncConfigTree(null, false);
        service().syncConfigTree(102L, true);
        assertTrue(service().syncConfigTree(999L, true).isEmpty());
        List<JSONObject> calls = calls(home);
        assertEquals(2, calls.size());
        JSONArray custom = calls.get(0).getJSONArray("rows");
        // mine gets the c_ prefix, c_sub is already prefixed and stays as it is, and the parent
        // comes before its child.
        assertEquals(List.of("c_mine", "c_sub"), custom.stream().map(r -> ((JSONObject) r).getString("number")).toList());
        // A root is sent with parent id 0, c_sub points at its parent's id 104, and its disabled
        // state goes as "0".
        assertEquals(0L, custom.getJSONObject(0).getLongValue("parent.id"));
        assertEquals(104L, custom.getJSONObject(1).getLongValue("parent.id"));
        assertEquals("0", custom.getJSONObject(1).getString("enable"));
        // Only the requested preset group 102 is sent, with its unprefixed number and parent id
        // 101, but without its parent's row.
        JSONObject hspm = row(calls.get(1), 102);
        assertEquals("hspm", hspm.getString("number"));
        assertEquals(101L, hspm.getLongValue("parent.id"));
        assertEquals(1, calls.get(1).getJSONArray("rows").size());
    }

    /** Pack scheme entries filter out preset data only where the entity has the flag; unknown entities drop out. */
    @Test
    void packSchemeEntriesFollowTheEntities(@TempDir Path dir) {
        TestHome home = home(dir, "{}");
        // Scheme 1 mixes two known items with item 205, whose entity has no definition; scheme 2
        // holds only item 205.
        PackSchemePresetParamBo kept = scheme(1L, "HR", entry(11L, 201L, "demo_school"), entry(12L, 202L, "demo_position"),
            entry(13L, 205L, "demo_missing"));
        PackSchemePresetParamBo dropped = scheme(2L, "mine", entry(21L, 205L, "demo_missing"));
        // A single savePackScheme call carries a single scheme: entry 205 is dropped from scheme
        // 1, and scheme 2, which holds only that entry, is not sent.
        assertEquals("true", service().presetConfItemPackScheme(List.of(kept, dropped)).getString("success"));
        assertEquals(1, calls(home).size());
        JSONObject call = calls(home).get(0);
        assertEquals("packSchemeService.savePackScheme", call.getString("call"));
        assertEquals(1, call.getJSONArray("rows").size());
        JSONArray entries = row(call, 1L).getJSONArray("packschemeentry");
        assertEquals(List.of(201L, 202L), entries.stream().map(e -> ((JSONObject) e).getLong("itemid")).toList());
        // The demo_school entry, whose entity declares issyspreset, carries exportfilters JSON
        // whose filter row repeats the field name and compare type set by entry; the demo_position
        // entry carries none.
        JSONObject filter = JSON.parseObject(entries.getJSONObject(0).getString("exportfilters"));
        JSONObject filterRow = filter.getJSONObject("filterCondition").getJSONArray("filterRow").getJSONObject(0);
        assertEquals("issyspreset", filterRow.getString("fieldName"));
        assertEquals("105", filterRow.getString("compareType"));
        assertNull(entries.getJSONObject(1).get("exportfilters"));
    }

    /**
     * The number doubles as the name. Entries are added to the list the bean's getter returns, so
     * the bean must create that list itself.
     */
    private static PackSchemePresetParamBo scheme(long id, String number, PackSchemeEntryParamBo... entries) {
        PackSchemePresetParamBo scheme = new PackSchemePresetParamBo();
        scheme.setSchemeId(id);
        scheme.setSchemeNumber(number);
        scheme.setSchemeName(number);
        scheme.getSchemeEntryParamBoList().addAll(List.of(entries));
        return scheme;
    }

    /**
     * Every entry asks for the same filter, on issyspreset with compare type 105 and the text "not
     * preset"; only the entry id, item id and item number vary.
     */
    private static PackSchemeEntryParamBo entry(long id, long itemId, String itemNumber) {
        PackSchemeEntryParamBo entry = new PackSchemeEntryParamBo();
        entry.setSchemeEntryId(id);
        entry.setSchemeItemId(itemId);
        entry.setItemNumber(itemNumber);
        entry.setCompareType("105");
        entry.setFieldName("issyspreset");
        entry.setExprTran("not preset");
        return entry;
    }
}
