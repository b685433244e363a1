/*
 * Tests IConfItemDomainService.synConfigItem on set items loaded by id. Each test builds a fresh
 * home from the shared entities and records, with per-test replacements. The outcomes are read
 * from hrcc_configitems, and from the saveConfigItem calls logged to remote-calls.jsonl. The cases
 * cover updating an existing config item, creating one, sending one to the ricc platform, skipping
 * preset items, and ignoring set items that are not transferred or have no entity.
 */
package kd.hdtc.hrcc.business.domain.confcenter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.confcenter.IConfItemDomainService;
import kd.hdtc.hrcc.business.domain.setcenter.entity.ISetItemEntityService;
import standin.Store;
import standin.TestHome;

/** Set items pushed into config items: updated, created locally, or sent to the transfer platform. */
class ConfItemDomainServiceImplTest {

    /** Platform and business entities; demo_c refers to demo_a, whose config item 500 is valid. */
    private static final String ENTITIES = """
        [{"number":"bos_entityobject","pkType":"string","fields":[{"name":"number","type":"text"},{"name":"name","type":"text"},{"name":"dentityid","type":"text"}]},
         {"number":"bos_formmeta","pkType":"string","fields":[{"name":"number","type":"text"}]},
         {"number":"ricc_configitems","fields":[{"name":"number","type":"text"},{"name":"enable","type":"text"},
           {"name":"page","type":"basedata","entity":"bos_formmeta"},{"name":"ispreset","type":"boolean"}]},
         {"number":"demo_a","fields":[{"name":"number","type":"text"}]},
         {"number":"demo_b","fields":[{"name":"number","type":"text"}]},
         {"number":"demo_c","fields":[{"name":"number","type":"text"},{"name":"position","type":"basedata","entity":"demo_a"}]},
         {"number":"demo_d","fields":[{"name":"number","type":"text"}]},
         {"number":"demo_e","fields":[{"name":"number","type":"text"}]}]""";

    /** Set items: 1 updates config item 500, 2 makes a new one, 3 goes to the platform, 4 has a preset platform item, 5 is not transferred, 6 has no entity. */
    private static final String RECORDS = """
        {"bos_entityobject":[{"id":"EO_A","number":"demo_a","name":"Position","dentityid":"FM_A"},{"id":"EO_B","number":"demo_b","name":"Job","dentityid":"FM_B"},
           {"id":"EO_C","number":"demo_c","name":"Post","dentityid":"FM_C"},{"id":"EO_D","number":"demo_d","name":"Grade","dentityid":"FM_D"},
           {"id":"EO_E","number":"demo_e","name":"Level","dentityid":"FM_E"}],
         "bos_formmeta":[{"id":"FM_A","number":"demo_a"},{"id":"FM_B","number":"demo_b"},{"id":"FM_C","number":"demo_c"},{"id":"FM_D","number":"demo_d"}],
         "hrcc_configtree":[{"id":100,"number":"hr_item","name":"HR","enable":"1"},{"id":101,"number":"hrcc_bos_item","name":"Platform","enable":"1"}],
         "hrcc_configitems":[{"id":500,"number":"demo_a","name":"Position","confignumber":"c_pos","enable":"1","group":101,"issyspreset":false,
           "bizentity":"EO_A","keyfields":"number","bizdatastate":"1","treeentryentity":[{"id":9001,"sourcerelfield":"stale"}]}],
         "hrcc_relentityconf":[{"id":600,"configitem":500,"sourceentity":"EO_A","sourcefieldnumber":"org","relentity":"EO_B","relfieldnumber":"id","relcomparator":"="}],
         "ricc_configitems":[{"id":700,"number":"c_demo_d","enable":"1","page":"FM_D","ispreset":true}],
         "hrcc_setitem":[
           {"id":1,"number":"pos","name":"Positions","enable":"1","istransfer":true,"bizentity":"EO_A","confitemgroup":100,"keyfields":"number,org",
            "iscontrolentity":true,"ishismod":true,"needallhis":true},
           {"id":2,"number":"job","name":"Jobs","enable":"1","istransfer":true,"bizentity":"EO_B","confitemgroup":100,"keyfields":"number","ishismod":true,"supportattach":true},
           {"id":3,"number":"post","name":"Posts","enable":"1","istransfer":true,"bizentity":"EO_C","confitemgroup":101,"keyfields":"number"},
           {"id":4,"number":"grade","name":"Grades","enable":"1","istransfer":true,"bizentity":"EO_D","confitemgroup":101},
           {"id":5,"number":"level","name":"Levels","enable":"1","istransfer":false,"bizentity":"EO_E","confitemgroup":100},
           {"id":6,"number":"loose","name":"No entity","enable":"1","istransfer":true,"confitemgroup":100}]}""";

    /**
     * putAll replaces a whole entity's row list, so a change such as the third test's
     * ricc_configitems overrides every default row of that entity.
     */
    private static TestHome home(Path dir, String changes) {
        TestHome home = TestHome.in(dir);
        JSON.parseArray(ENTITIES).forEach(entity -> home.entity(entity.toString()));
        JSONObject records = JSON.parseObject(RECORDS);
        records.putAll(JSON.parseObject(changes));
        records.forEach((entity, rows) -> home.records(entity, rows.toString()));
        return home.open();
    }

    /**
     * The set items are loaded through ISetItemEntityService first, so synConfigItem gets the same
     * DynamicObjects a caller would pass.
     */
    private static void sync(long... setItemIds) {
        List<Long> ids = new ArrayList<>();
        Arrays.stream(setItemIds).forEach(ids::add);
        DynamicObject[] setItems = ServiceFactory.getService(ISetItemEntityService.class).queryByIds(ids);
        ServiceFactory.getService(IConfItemDomainService.class).synConfigItem(setItems);
    }

    /**
     * The filter covers only the entity number, so disabled and preset config items are returned
     * too.
     */
    private static DynamicObject[] configItems(String entityNumber) {
        return Store.load("hrcc_configitems", null, new QFilter("bizentity.number", "=", entityNumber).toArray(), null);
    }

    /** The rows of each saveConfigItem call made to the transfer platform. */
    private static List<JSONArray> platformCalls(TestHome home) throws Exception {
        // No log file means no remote call was made, which gives an empty list.
        Path log = home.dir().resolve("data/remote-calls.jsonl");
        List<JSONArray> calls = new ArrayList<>();
        for (String line : Files.exists(log) ? Files.readAllLines(log) : List.<String>of()) {
            JSONObject call = JSON.parseObject(line);
            // Every logged call must be saveConfigItem of ricc's configItemService, so any other
            // remote call fails the test; the rows are the first argument.
            assertEquals("ricc/configItemService.saveConfigItem", call.getString("app") + "/" + call.getString("service") + "." + call.getString("method"));
            calls.add(call.getJSONArray("args").getJSONArray(0));
        }
        return calls;
    }

    @Test
    void setItemsBecomeConfigItems(@TempDir Path dir) throws Exception {
        TestHome home = home(dir, "{}");
        // Set item 5 is not transferred, so it should change nothing.
        sync(1, 2, 3, 5);

        DynamicObject updated = configItems("demo_a")[0];
        assertEquals(500L, updated.getLong("id"));
        // Config item 500 keeps its id but moves from group 101 (hrcc_bos_item) to the set item's
        // group 100 (hr_item).
        assertEquals("hr_item", updated.getString("group.number"));
        assertEquals("number,org", updated.getString("keyfields"));
        assertTrue(updated.getBoolean("ishismod") && updated.getBoolean("needallhis") && updated.getBoolean("iscontrolentity"));
        // The stale tree row 9001 is replaced by a single row built from relation config 600,
        // whose source field is org.
        assertEquals(1, updated.getDynamicObjectCollection("treeentryentity").size());
        assertEquals("org", updated.getDynamicObjectCollection("treeentryentity").get(0).getString("sourcerelfield"));

        DynamicObject[] created = configItems("demo_b");
        assertEquals(1, created.length);
        // Locally created items are numbered c_ plus the set item number (job). Their name comes
        // from the entity's name Job, not the set item's name Jobs.
        assertEquals("c_job", created[0].getString("confignumber"));
        assertEquals("Job", created[0].getString("name"));
        assertEquals("hr_item", created[0].getString("group.number"));
        assertTrue(created[0].getBoolean("ishismod") && created[0].getBoolean("supportattach"));
        assertEquals("1", created[0].getString("bizdatastate"));

        assertEquals(0, configItems("demo_c").length);
        assertEquals(0, configItems("demo_e").length, "a set item that is not transferred makes no config item");
        List<JSONArray> calls = platformCalls(home);
        assertEquals(1, calls.size());
        JSONObject post = calls.get(0).getJSONObject(0);
        assertEquals(1, calls.get(0).size());
        // The platform row uses the set item id (3) as its id and c_ plus the entity number as its
        // number.
        assertEquals(3L, post.getLongValue("id"));
        assertEquals("c_demo_c", post.getString("number"));
        assertEquals("demo_c", post.getString("page.number"));
        assertEquals("hrcc_bos_item", post.getString("group.number"));
        // demo_c has a basedata field pointing to demo_a, so the row depends on demo_a's valid
        // config item 500.
        assertEquals("[{\"relyitem.id\":\"500\"}]", post.getJSONArray("relyitementry").toJSONString());
    }

    /** The config item that one sync creates is enabled, so the next sync finds and updates it. */
    @Test
    void createdConfigItemIsUpdatedByTheNextSync(@TempDir Path dir) {
        home(dir, "{}");
        sync(2);
        DynamicObject job = Store.load("hrcc_setitem", null, new QFilter("id", "=", 2L).toArray(), null)[0];
        job.set("keyfields", "number,name");
        Store.save(job);
        // Had the first sync made a disabled item or missed it, this second sync would add another
        // item for demo_b instead of updating the one there.
        sync(2);

        DynamicObject[] created = configItems("demo_b");
        assertEquals(1, created.length);
        assertEquals("number,name", created[0].getString("keyfields"));
    }

    /** A preset config item is left alone, a preset platform item is skipped, a custom platform item is sent again; nothing else moves. */
    @Test
    void onlyCustomItemsOfTransferredSetItemsMove(@TempDir Path dir) throws Exception {
        // Platform item 700 for FM_D is preset; the new item 701 for FM_B is custom.
        TestHome home = home(dir, """
            {"ricc_configitems":[{"id":700,"number":"c_demo_d","enable":"1","page":"FM_D","ispreset":true},
                                 {"id":701,"number":"c_demo_b","enable":"1","page":"FM_B","ispreset":false}]}""");
        DynamicObject preset = configItems("demo_a")[0];
        preset.set("issyspreset", true);
        Store.save(preset);
        sync(1, 2, 4);

        // Once 500 is preset, set item 1 leaves its key fields at "number" rather than number,org.
        assertEquals("number", configItems("demo_a")[0].getString("keyfields"));
        // Because of custom platform item 701, set item 2 makes no local item here, unlike in the
        // first test; set item 4 is skipped because 700 is preset.
        assertEquals(0, configItems("demo_b").length);
        List<JSONArray> calls = platformCalls(home);
        assertEquals(1, calls.size());
        assertEquals(1, calls.get(0).size());
        assertEquals(2L, calls.get(0).getJSONObject(0).getLongValue("id"));
        assertEquals("hr_item", calls.get(0).getJSONObject(0).getString("group.number"));

        // Neither a non-transferred set item (5) nor one without an entity (6) adds a platform
        // call or a config item.
        sync(5, 6);
        assertEquals(1, platformCalls(home).size());
        assertEquals(1, Store.load("hrcc_configitems", null, null, null).length);
    }
}
