/*
 * Exercises the config item domain service on a temporary home seeded from ENTITIES and RECORDS.
 * It covers item creation through the group wizard, storing the relation tree as
 * hrcc_relentityconf rows, order numbers within a group, preset items, look-ups and the result
 * dialog of a group delete. Test input is written as JSON and turned into records by record(),
 * with relation rows built by row() and tree(). Stored state is read back through Store,
 * relations() and item(). Each test starts with home(), whose busy argument sets how many items
 * group 600 holds, so the counts asserted depend on it.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FormShowParameter;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import standin.Store;
import standin.TestHome;

/** Config items of a group and their relation trees, as the config item form and the group wizard maintain them. */
class ConfigItemMaintainTest {

    /** Business entities: a job with duties (history model) whose items and tags refer back, and two F7 targets of the job. */
    private static final String ENTITIES = """
        [{"number":"bos_entityobject","pkType":"string","fields":[{"name":"number","type":"text"},{"name":"name","type":"multilang"}]},
         {"number":"tst_job","fields":[{"name":"number","type":"text"},{"name":"name","type":"multilang"},
           {"name":"jobfamily","type":"basedata","entity":"tst_jobfamily"},
           {"name":"levelentry","type":"entry","fields":[{"name":"joblevel","type":"basedata","entity":"tst_joblevel"}]}]},
         {"number":"tst_jobfamily","baseDataControl":true,"fields":[{"name":"number","type":"text"}]},
         {"number":"tst_joblevel","fields":[{"name":"number","type":"text"}]},
         {"number":"tst_jobduty","historyModel":true,"fields":[{"name":"number","type":"text"},{"name":"job","type":"basedata","entity":"tst_job"}]},
         {"number":"tst_dutyitem","fields":[{"name":"number","type":"text"},{"name":"duty","type":"basedata","entity":"tst_jobduty"}]},
         {"number":"tst_jobtag","fields":[{"name":"number","type":"text"},{"name":"job","type":"basedata","entity":"tst_job"}]},
         {"number":"tst_wizard","fields":[{"name":"group","type":"basedata","entity":"hrcc_configtree"},{"name":"relentityinfo","type":"text"},
           {"name":"entryentity","type":"entry","fields":[{"name":"bizentity","type":"basedata","entity":"bos_entityobject"},
             {"name":"confignumber","type":"text"},{"name":"keyfields","type":"text"}]}]}]""";

    /** Group 500 is empty; group 600 holds item 701 (preset), 702 and, as items 703..799, order numbers up to 099. */
    private static final String RECORDS = """
        {"bos_entityobject":[{"id":"EO_JOB","number":"tst_job","name":"Job"},{"id":"EO_FAMILY","number":"tst_jobfamily","name":"Job family"},
           {"id":"EO_LEVEL","number":"tst_joblevel","name":"Job level"},{"id":"EO_DUTY","number":"tst_jobduty","name":"Job duty"},
           {"id":"EO_ITEM","number":"tst_dutyitem","name":"Duty item"},{"id":"EO_TAG","number":"tst_jobtag","name":"Job tag"}],
         "hrcc_configtree":[{"id":500,"masterid":500,"number":"G01","longnumber":"G01","enable":"1","orderfield":"01"},
           {"id":501,"masterid":501,"number":"G01.01","parent":500,"longnumber":"G01.01","enable":"1","orderfield":"01.01"},
           {"id":502,"masterid":502,"number":"G01.01.01","parent":501,"longnumber":"G01.01.01","enable":"1","orderfield":"01.01.01"},
           {"id":503,"masterid":503,"number":"G01.010","parent":500,"longnumber":"G01.010","enable":"1","orderfield":"01.02"},
           {"id":600,"masterid":600,"number":"G02","longnumber":"G02","enable":"1","orderfield":"02"},
           {"id":900,"masterid":900,"number":"G09","longnumber":"G09","enable":"0","orderfield":"09"}]}""";

    /**
     * Fetched on each call, after home() has opened the fixture.
     */
    private static IConfigItemDomainService service() {
        return ServiceFactory.getService(IConfigItemDomainService.class);
    }

    /** A home with the fixture; group 600 gets items whose order numbers run from 001 to {@code busy}. */
    private static void home(Path dir, int busy) {
        TestHome home = TestHome.in(dir);
        // Each entity definition and each entity's row list is handed to the home as JSON text.
        JSON.parseArray(ENTITIES).forEach(entity -> home.entity(entity.toString()));
        JSON.parseObject(RECORDS).forEach((entity, rows) -> home.records(entity, rows.toString()));
        // Adds items 701 to 700+busy to group 600, with only 701 preset; orderfield pads to three
        // digits, so n=5 gives "02.005", and busy 0 yields an empty array.
        StringBuilder items = new StringBuilder("[");
        for (int n = 1; n <= busy; n++) {
            items.append(n > 1 ? "," : "").append(String.format("{\"id\":%d,\"number\":\"tst_busy%d\",\"confignumber\":\"c_busy%d\",\"group\":600,"
                + "\"enable\":\"1\",\"bizdatastate\":\"1\",\"issyspreset\":%b,\"orderfield\":\"02.%03d\"}", 700 + n, n, n, n == 1, n));
        }
        home.records("hrcc_configitems", items.append("]").toString());
        // Opening comes last, so everything registered above becomes visible at once.
        home.open();
    }

    private static DynamicObject record(String entity, String json) {
        DynamicObject record = Store.newObject(entity);
        // Scalar values are set directly; a list becomes rows of the collection with that field
        // name.
        JSON.parseObject(json).forEach((field, value) -> {
            if (value instanceof List) {
                // The receiver of rows.addNew()::set is evaluated once per element, so each JSON
                // object becomes one new row with all of its keys set on it.
                DynamicObjectCollection rows = record.getDynamicObjectCollection(field);
                ((List<?>) value).forEach(row -> ((JSONObject) row).forEach(rows.addNew()::set));
            } else {
                record.set(field, value);
            }
        });
        return record;
    }

    private static String row(long id, long pid, String source, String sourceField, String target, String targetField) {
        // source and target are inserted unquoted, so callers pass a quoted id, a reference object
        // with $entity and $pk, or null; every row uses logicalrel "=" and relkeyfields number.
        return String.format("{\"id\":%d,\"pid\":%d,\"sourceentity\":%s,\"sourcerelfield\":\"%s\",\"logicalrel\":\"=\",\"targetentity\":%s,"
            + "\"targetrelfield\":\"%s\",\"relkeyfields\":\"number\"}", id, pid, source, sourceField, target, targetField);
    }

    private static DynamicObjectCollection tree(String... rows) {
        // The rows are built inside a new, unsaved hrcc_configitems record so the collection has
        // an owner.
        return record("hrcc_configitems", "{\"treeentryentity\":[" + String.join(",", rows) + "]}").getDynamicObjectCollection("treeentryentity");
    }

    /** id -> "parent|longnumber|target.field|keyfields|ishismod" of the stored relation rows of the item. */
    private static Map<Long, String> relations(long configItem) {
        // Rows are keyed by id, with parent.id 0 for roots; toMap throws on a duplicate id.
        return Arrays.stream(Store.load("hrcc_relentityconf", null, new QFilter("configitem", "=", configItem).toArray(), null))
            .collect(Collectors.toMap(r -> r.getLong("id"), r -> r.getLong("parent.id") + "|" + r.getString("longnumber") + "|"
                + r.getString("relentity.number") + "." + r.getString("relfieldnumber") + "|" + r.getString("keyfields") + "|" + r.getBoolean("ishismod")));
    }

    private static DynamicObject item(String number) {
        DynamicObject[] found = Store.load("hrcc_configitems", null, new QFilter("number", "=", number).toArray(), null);
        // Returns the first match by number, or null when there is none, as the delete assertions
        // need.
        return found.length == 0 ? null : found[0];
    }

    private static String id36(long id) {
        // Relation long numbers are these string ids of a row and its ancestors joined by "!", as
        // the expected values build them.
        return ID.toStringId(id);
    }

    @Test
    void groupWizardThenTreeUpdateThenDelete(@TempDir Path dir) {
        // Uses group 500, which starts empty.
        home(dir, 0);
        // 9001 and 9003 are roots under the job, and 9002 sits under 9001.
        List<Map<String, Object>> wizardRows = List.of(
            JSON.parseObject(row(9001, 0, "{\"$entity\":\"bos_entityobject\",\"$pk\":\"EO_JOB\"}", "id", "{\"$entity\":\"bos_entityobject\",\"$pk\":\"EO_DUTY\"}", "job")),
            JSON.parseObject(row(9002, 9001, "{\"$entity\":\"bos_entityobject\",\"$pk\":\"EO_DUTY\"}", "id", "{\"$entity\":\"bos_entityobject\",\"$pk\":\"EO_ITEM\"}", "duty")),
            JSON.parseObject(row(9003, 0, "{\"$entity\":\"bos_entityobject\",\"$pk\":\"EO_JOB\"}", "id", "{\"$entity\":\"bos_entityobject\",\"$pk\":\"EO_TAG\"}", "job")));
        // Only 9001 is flagged, so the other rows are stored with ishismod false.
        wizardRows.get(0).put("relishismod", true);
        // The wizard carries the rows keyed by source entity number, as JSON encoded in UTF-8 and
        // then in Base64.
        String relEntityInfo = Base64.getEncoder().encodeToString(JSON.toJSONString(Map.of("tst_job", wizardRows)).getBytes(StandardCharsets.UTF_8));
        DynamicObject wizard = record("tst_wizard", "{\"group\":500,\"relentityinfo\":\"" + relEntityInfo + "\",\"entryentity\":["
            + "{\"bizentity\":\"EO_JOB\",\"confignumber\":\"c_job\",\"keyfields\":\"number\"},{\"bizentity\":\"EO_FAMILY\",\"confignumber\":\"c_family\"},"
            + "{\"bizentity\":\"EO_LEVEL\",\"confignumber\":\"c_level\"}]}");

        // Creates one item per wizard entry, in entry order.
        List<Long> ids = service().batchSaveConfigItem(wizard);

        assertEquals(3, ids.size());
        // Group 500's orderfield 01 prefixes a three-digit counter that starts at 001.
        assertEquals(List.of("01.001", "01.002", "01.003"), ids.stream().map(id -> Store.loadByPks("hrcc_configitems", null, new Object[]{id})[0]
            .getString("orderfield")).collect(Collectors.toList()));
        long job = item("tst_job").getLong("id");
        assertEquals((long) ids.get(0), job);
        // Each stored row keeps its target entity and field, its parent id and a long number built
        // from its ancestors; for example, 9002 gets id36(9001)!id36(9002).
        assertEquals(Map.of(9001L, "0|" + id36(9001) + "|tst_jobduty.job|number|true",
            9002L, "9001|" + id36(9001) + "!" + id36(9002) + "|tst_dutyitem.duty|number|false",
            9003L, "0|" + id36(9003) + "|tst_jobtag.job|number|false"), relations(job));

        // the form loads the tree, the user changes a row, removes one and adds one under another, and saves
        DynamicObject form = item("tst_job");
        DynamicObjectCollection treeRows = form.getDynamicObjectCollection("treeentryentity");
        // The stored relation rows are loaded back into the form's tree collection before editing.
        service().loadRelEntityEntry(treeRows, job);
        assertEquals(List.of(0L, 9001L, 0L), treeRows.stream().map(r -> r.getLong("pid")).collect(Collectors.toList()));
        assertEquals("tst_jobduty", treeRows.get(0).getString("targetentity.number"));
        treeRows.get(0).set("relkeyfields", "number,name");
        // Removes 9002, so the save has to delete its stored row.
        treeRows.remove(1);
        // A row under 9003 with no relkeyfields; it is stored with empty key fields and a long
        // number that extends 9003's.
        DynamicObject added = treeRows.addNew();
        added.set("id", 9004L);
        added.set("pid", 9003L);
        added.set("sourceentity", "EO_TAG");
        added.set("sourcerelfield", "number");
        added.set("targetentity", "EO_ITEM");
        added.set("targetrelfield", "number");
        // After the save the stored rows match the edited tree: changed keys, no 9002, and the new
        // 9004.
        service().saveConfigItem(form, true);

        assertEquals(Map.of(9001L, "0|" + id36(9001) + "|tst_jobduty.job|number,name|true",
            9003L, "0|" + id36(9003) + "|tst_jobtag.job|number|false",
            9004L, "9003|" + id36(9003) + "!" + id36(9004) + "|tst_dutyitem.number||false"), relations(job));

        // Deleting the item removes its relation rows as well; the family and level items remain.
        service().batchDelConfigItem(Set.of(job));
        assertNull(item("tst_job"));
        assertTrue(relations(job).isEmpty());
        assertEquals(2, Store.count("hrcc_configitems", null));
    }

    /** Tree paths through every level, rows without a target left out, depth, text of the rows and of incomplete rows. */
    @Test
    void relationTreeRules(@TempDir Path dir) {
        home(dir, 0);
        // Rows 1 to 3 form a chain three deep, and row 4 has a null target, which leaves the tree
        // incomplete.
        DynamicObject configItem = record("hrcc_configitems", "{\"id\":42,\"number\":\"tst_job\",\"treeentryentity\":["
            + String.join(",", row(1, 0, "\"EO_JOB\"", "id", "\"EO_DUTY\"", "job"), row(2, 1, "\"EO_DUTY\"", "id", "\"EO_ITEM\"", "duty"),
                row(3, 2, "\"EO_ITEM\"", "id", "\"EO_TAG\"", "number"), row(4, 0, "\"EO_JOB\"", "id", "null", "")) + "]}");
        DynamicObjectCollection rows = configItem.getDynamicObjectCollection("treeentryentity");
        List<Map<String, Object>> flat = service().assembleReturnInfo(rows);
        // Depth counts the rows from the given id up to a root: 3 lies under 2, which lies under
        // 1; id 0 gives 0.
        assertEquals(3, service().getCurrentLayer(3L, rows, 0));
        assertEquals(0, service().getCurrentLayer(0L, rows, 0));
        // The incomplete row 4 yields a message that names its source entity, Job; a tree of
        // complete rows gives an empty string.
        assertEquals("实体Job对应的\"关联实体、关联实体字段\"不能为空。", service().getRelEntityRequireMsgTip(rows));
        assertEquals("", service().getRelEntityRequireMsgTip(tree(row(1, 0, "\"EO_JOB\"", "id", "\"EO_DUTY\"", "job"))));
        // One line per complete row, with source name and field set equal to target name and
        // field; row 4 is left out.
        assertEquals("Job.id=Job duty.job\nJob duty.id=Duty item.duty\nDuty item.id=Job tag.number\n",
            service().getWriteBackRelEntity(flat).getLocaleValue());
        // A source field inside an entry keeps its entry path.
        assertEquals("Job.levelentry.joblevel=Job level.id\n", service().getWriteBackRelEntity(service().assembleReturnInfo(
            tree(row(1, 0, "\"EO_JOB\"", "levelentry.joblevel", "\"EO_LEVEL\"", "id")))).getLocaleValue());

        // Row 4 is not stored; row 1 gets ishismod true with no flag set, and its target
        // tst_jobduty is the entity marked historyModel.
        service().saveConfigItem(configItem, false);

        assertEquals(Map.of(1L, "0|" + id36(1L) + "|tst_jobduty.job|number|true",
            2L, "1|" + id36(1L) + "!" + id36(2L) + "|tst_dutyitem.duty|number|false",
            3L, "2|" + id36(1L) + "!" + id36(2L) + "!" + id36(3L) + "|tst_jobtag.number|number|false"), relations(42));
        // Saving empties the record's in-memory tree collection.
        assertTrue(configItem.getDynamicObjectCollection("treeentryentity").isEmpty());

        // the F7 targets of the entity, entry fields included, become relconfigitem rows; none gives null
        DynamicObjectCollection targets = service().handleRelConfigItem("tst_job", configItem, 1);
        assertEquals(Set.of("tst_jobfamily", "tst_joblevel"), targets.stream().map(r -> r.getString("fbasedataid.number")).collect(Collectors.toSet()));
        // The targets are also appended to the record's relconfigitem entry, one row each.
        assertEquals(2, configItem.getDynamicObjectCollection("relconfigitem").size());
        assertNull(service().handleRelConfigItem("tst_joblevel", configItem, 1));
    }

    /** Order numbers within a group: the first, the next after the highest, an item's own, and past 99. */
    @Test
    void orderNumbers(@TempDir Path dir) {
        // Group 600 holds 02.001 to 02.099.
        home(dir, 99);
        // An empty group starts at 001 under its own orderfield, 01.
        assertEquals("01.001", service().queryNewConfigItemOrderField(record("hrcc_configitems", "{\"number\":\"tst_new\",\"group\":500}")));
        // For an empty group the next number is 1.
        assertEquals(1, service().queryMaxConfigItemOrderField(record("hrcc_configitems", "{\"group\":500}")));
        // An item already in the group keeps its own orderfield.
        assertEquals("02.005", service().queryNewConfigItemOrderField(record("hrcc_configitems", "{\"number\":\"tst_busy5\",\"group\":600}")));
        // After 099 the next number is 100, still written with three digits.
        assertEquals("02.100", service().queryNewConfigItemOrderField(record("hrcc_configitems", "{\"number\":\"tst_new\",\"group\":600}")));

        // Two batches show that numbering carries on across calls: 100 and 101 from the first
        // batch, 102 from the second.
        service().batchSaveConfigItem(record("tst_wizard", "{\"group\":600,\"entryentity\":[{\"bizentity\":\"EO_DUTY\",\"confignumber\":\"c_duty\"},"
            + "{\"bizentity\":\"EO_TAG\",\"confignumber\":\"c_tag\"}]}"));
        service().batchSaveConfigItem(record("tst_wizard", "{\"group\":600,\"entryentity\":[{\"bizentity\":\"EO_ITEM\",\"confignumber\":\"c_item\"}]}"));

        assertEquals(List.of("02.100", "02.101", "02.102"), List.of(item("tst_jobduty").getString("orderfield"),
            item("tst_jobtag").getString("orderfield"), item("tst_dutyitem").getString("orderfield")));
        // Reports the next number, 103, once 102 is taken.
        assertEquals(103, service().queryMaxConfigItemOrderField(record("hrcc_configitems", "{\"group\":600}")));
    }

    /** Preset items are told apart and counted apart; a preset synchronisation replaces items with the same config number. */
    @Test
    void presetItems(@TempDir Path dir) {
        // Items 701 (preset), 702 and 703.
        home(dir, 3);
        // Only the preset rows among the given ids come back; ids of non-preset items alone give
        // an empty array.
        assertEquals(Set.of(701L), Arrays.stream(service().getSysPresetConfigItemInfo(Set.of(701L, 702L, 703L)))
            .map(r -> r.getLong("id")).collect(Collectors.toSet()));
        assertEquals(0, service().getSysPresetConfigItemInfo(Set.of(702L)).length);
        // With busy 3 there is 1 preset item and 2 others.
        assertEquals(1, service().queryPresetConfigNumber());
        assertEquals(2, service().queryExtendConfigNumber());

        // 801 is preset with confignumber c_busy2, so it replaces 702; 802 is new and goes into
        // group 900, which is disabled.
        service().saveConfigItemNotOp(new DynamicObject[]{
            record("hrcc_configitems", "{\"id\":801,\"number\":\"tst_busy2\",\"confignumber\":\"c_busy2\",\"group\":600,\"enable\":\"1\",\"bizdatastate\":\"1\",\"issyspreset\":true}"),
            record("hrcc_configitems", "{\"id\":802,\"number\":\"tst_new\",\"confignumber\":\"c_new\",\"group\":900,\"enable\":\"1\",\"bizdatastate\":\"1\",\"issyspreset\":true}")});

        assertEquals(0, Store.loadByPks("hrcc_configitems", null, new Object[]{702L}).length);
        assertEquals(Set.of(701L, 801L), Arrays.stream(service().getSysPresetConfigItemInfo(Set.of(701L, 702L, 703L, 801L)))
            .map(r -> r.getLong("id")).collect(Collectors.toSet()));
        assertEquals(2, service().queryPresetConfigNumber());
        // Numbers of all stored items, with tst_busy2 now being item 801.
        assertEquals(Set.of("tst_busy1", "tst_busy2", "tst_busy3", "tst_new"), service().getConfigItemNumber());

        // 123 matches no item, and the call does not fail on it.
        service().delConfItemAndRelCof(List.of(801L, 802L, 123L));
        assertEquals(Set.of("tst_busy1", "tst_busy3"), service().getConfigItemNumber());
    }

    /** Look-ups by number, config number and entity; the descendants of tree nodes by long number. */
    @Test
    void lookUps(@TempDir Path dir) {
        home(dir, 3);
        // A disabled item, 704, stored directly without going through the service.
        Store.save(record("hrcc_configitems", "{\"id\":704,\"number\":\"tst_off\",\"confignumber\":\"c_off\",\"group\":600,\"enable\":\"0\"}"));
        // Only enabled items come back by number: tst_off is disabled and nope does not exist.
        assertEquals(Set.of("tst_busy1"), Arrays.stream(service().getEnableConfigItemByNumbers(Set.of("tst_busy1", "tst_off", "nope")))
            .map(r -> r.getString("number")).collect(Collectors.toSet()));
        // Looked up by config number, the disabled item is found too.
        assertEquals(Set.of(702L, 704L), Arrays.stream(service().getConfigItemInfoByConfigItemNumbers(Set.of("c_busy2", "c_off")))
            .map(r -> r.getLong("id")).collect(Collectors.toSet()));
        // An empty number list returns every enabled item, which here is 701 to 703.
        assertEquals(3, service().getEnableConfItemInfoByEntityNumbers("id", "hrcc_configitems", new java.util.ArrayList<>()).size());
        // This variant includes the disabled item 704 as well.
        assertEquals(2, service().getAllConfItemInfoByEntityNumbers("id", Set.of("tst_busy1", "tst_off"), "hrcc_configitems", "number").size());
        assertEquals("EO_TAG", service().getBosEntityObjectByNumber("tst_jobtag").getPkValue());
        // An empty number finds nothing and yields null.
        assertNull(service().getBosEntityObjectByNumber(""));

        BasedataEntityType groups = (BasedataEntityType) MetadataUtils.getMainEntityType("hrcc_configtree");
        // Returns each node with its descendants by long number: 501 brings 502, while 503
        // (G01.010) stays out even though its long number starts with G01.01.
        DynamicObjectCollection found = service().getChildrenDynamicObject(new Object[]{501L, 600L}, groups);
        assertEquals(Set.of(501L, 502L, 600L), found.stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
    }

    /** The result dialog of a group delete: operation errors before remote ones, missing remote records not counted. */
    @Test
    void groupDeleteDialog(@TempDir Path dir) {
        home(dir, 0);
        // Operation outcome: 500 and 600 succeeded, and 501 failed validation.
        OperationResult result = new OperationResult();
        result.setBillCount(3);
        result.getSuccessPkIds().addAll(List.of(500L, 600L));
        ValidateResult failed = new ValidateResult();
        failed.getAllErrorInfo().add(new OperateErrorInfo(501L, "G01.01 holds items"));
        result.getValidateResult().getValidateErrors().add(failed);
        // Inserted in the order 500, 501, 600.
        Map<Long, Object> selected = new java.util.LinkedHashMap<>();
        selected.put(500L, "G01");
        selected.put(501L, "G01.01");
        selected.put(600L, "G02");
        // Remote results: 501 and 600 failed, and 500 reports notExistRecords.
        Map<Long, Object> remote = new HashMap<>();
        remote.put(501L, Map.of("errorCode", "fail", "errorMsg", "remote 501"));
        remote.put(600L, Map.of("errorCode", "fail", "errorMsg", "remote 600"));
        remote.put(500L, Map.of("errorCode", "notExistRecords", "errorMsg", "gone"));

        FormShowParameter dialog = service().getDelConfGroupFormShowParameter(selected, result, "删除", remote);

        assertEquals("bos_operationresult", dialog.getFormId());
        // The operation error of 501 comes first, then remote 600, each followed by CRLF; 501's
        // remote message does not appear beside its operation error, and 500's notExistRecords
        // adds no line.
        assertEquals("G01.01 holds items\r\nremote 600\r\n", dialog.getCustomParam("errorMsg").toString());
        assertEquals("所选数据共5条分组，删除成功2条，失败3条。", dialog.getCustomParam("title"));

        // A clean run: one selected group, one success and no remote results.
        OperationResult clean = new OperationResult();
        clean.setBillCount(1);
        clean.getSuccessPkIds().add(500L);
        assertEquals("共1条分组，删除成功1条", service().getDelConfGroupFormShowParameter(Map.of(500L, "G01"), clean, "删除", Map.of()).getCustomParam("title"));
    }
}
