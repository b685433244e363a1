/*
 * Exercises moving the tst_post config item between two temporary homes. export builds a source
 * home and calls getConfItemData for posts P1 and P2. transfer zips the first exported package,
 * with its attachment files, into the target home's files/temp and calls handleConfItemImportData
 * there. The read-back helpers stored, attachmentsOf and controlRows inspect records, attachments
 * and the USEREG control table. Each home is assembled from the shared ENTITIES and CONFIG plus
 * SOURCE or TARGET, with a per-test change applied to the merged rows first. In transfer the
 * target opens after the source, and the tests call the read-back helpers only after that.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import standin.Sql;
import standin.Store;
import standin.TestHome;

/**
 * Moving a config item's records between two platform homes: export (getConfItemData) in one, import
 * (handleConfItemImportData) of the package in the other, attachments carried along.
 */
class ConfigItemTransferTest {

    /** A post (base-data controlled, with an attachment panel) refers to a level, which refers to a grade; duties relate to posts. */
    private static final String ENTITIES = """
        [{"number":"bos_entityobject","pkType":"string","fields":[{"name":"number","type":"text"},{"name":"name","type":"multilang"}]},
         {"number":"bos_org","modelType":"BaseFormModel","fields":[{"name":"number","type":"text"},{"name":"name","type":"multilang"}]},
         {"number":"bos_ctrlview","modelType":"BaseFormModel","fields":[{"name":"number","type":"text"}]},
         {"number":"bd_bddefctrlstrtgy","fields":[{"name":"datatype","type":"combo"},{"name":"basedataid","type":"basedata","entity":"bos_entityobject"}]},
         {"number":"ricc_configitems","fields":[{"name":"number","type":"text"},{"name":"enable","type":"combo"},{"name":"page","type":"basedata","entity":"bos_entityobject"}]},
         {"number":"ricc_datapacket","fields":[{"name":"subdatapacket","type":"entry","fields":[{"name":"custparam","type":"text"},
           {"name":"custparam_tag","type":"text"},{"name":"bizobject","type":"basedata","entity":"ricc_configitems"}]}]},
         {"number":"tst_grade","modelType":"BaseFormModel","table":"t_tst_grade","fields":[{"name":"number","type":"text"},{"name":"name","type":"multilang"}]},
         {"number":"tst_level","modelType":"BaseFormModel","table":"t_tst_level","fields":[{"name":"number","type":"text"},{"name":"name","type":"multilang"},
           {"name":"grade","type":"basedata","entity":"tst_grade"}]},
         {"number":"tst_post","modelType":"BaseFormModel","table":"t_tst_post","dbRouteKey":"tst","baseDataControl":true,"ctrlview":16,
           "attachmentPanels":["attachmentpanel"],"fields":[{"name":"enable","type":"combo"},{"name":"number","type":"text"},{"name":"name","type":"multilang"},
           {"name":"level","type":"basedata","entity":"tst_level"},{"name":"createorg","type":"basedata","entity":"bos_org"},
           {"name":"entryentity","type":"entry","fields":[{"name":"duty","type":"text"},{"name":"org","type":"basedata","entity":"bos_org"}]}]},
         {"number":"tst_postduty","modelType":"BaseFormModel","table":"t_tst_postduty","fields":[{"name":"number","type":"text"},
           {"name":"post","type":"basedata","entity":"tst_post"},{"name":"org","type":"basedata","entity":"bos_org"}]},
         {"number":"tst_tool","modelType":"BaseFormModel","table":"t_tst_tool","fields":[{"name":"number","type":"text"}]},
         {"number":"tst_dutytask","modelType":"BaseFormModel","table":"t_tst_dutytask","fields":[{"name":"number","type":"text"},
           {"name":"duty","type":"basedata","entity":"tst_postduty"},{"name":"tool","type":"basedata","entity":"tst_tool"}]}]""";

    /** Config items of both homes: post (key number, attachments), level, grade, and the duties related to a post by its id. */
    private static final String CONFIG = """
        {"bos_entityobject":[{"id":"tst_post","number":"tst_post"},{"id":"tst_level","number":"tst_level"},{"id":"tst_grade","number":"tst_grade"},
           {"id":"tst_postduty","number":"tst_postduty"},{"id":"bos_org","number":"bos_org"},{"id":"tst_dutytask","number":"tst_dutytask"}],
         "bos_org":[{"id":1,"number":"HQ"},{"id":2,"number":"BR"}],"bos_ctrlview":[{"id":16,"number":"16"}],
         "bd_bddefctrlstrtgy":[{"id":41,"datatype":"2","basedataid":"tst_post"}],
         "hrcc_configitems":[{"id":1001,"number":"tst_post","enable":"1","bizdatastate":"1","keyfields":"number","supportattach":true},
           {"id":1002,"number":"tst_level","enable":"1","bizdatastate":"1","keyfields":"number"},
           {"id":1003,"number":"tst_grade","enable":"1","bizdatastate":"1","keyfields":"number"}],
         "hrcc_relentityconf":[{"id":2001,"longnumber":"2001","configitem":1001,"configitemnumber":"tst_post","sourceentity":"tst_post",
           "sourcefieldnumber":"id","relentity":"tst_postduty","relfieldnumber":"post","keyfields":"number"}]}""";

    /** The source home: posts P1, P2 with their levels, grades and duties; packet 61 already holds grade A. */
    private static final String SOURCE = """
        {"ricc_configitems":[{"id":51,"number":"bos_org","enable":"1","page":"bos_org"},{"id":52,"number":"tst_grade","enable":"1","page":"tst_grade"}],
         "ricc_datapacket":[{"id":61,"subdatapacket":[{"bizobject":52,"custparam_tag":"{\\"previewData\\":[{\\"id\\":\\"9000000071\\"}]}"}]}],
         "tst_grade":[{"id":9000000071,"number":"A"},{"id":9000000072,"number":"B"}],
         "tst_level":[{"id":9000000011,"number":"L1","grade":9000000071},{"id":9000000012,"number":"L2","grade":9000000072}],
         "tst_post":[{"id":9000000021,"enable":"1","number":"P1","name":"Developer","level":9000000011,"createorg":1,
             "entryentity":[{"duty":"code","org":1},{"duty":"review","org":2},{"duty":"plan","org":2}]},
           {"id":9000000022,"enable":"1","number":"P2","name":"Tester","level":9000000012,"createorg":1,"entryentity":[{"duty":"test","org":1}]}],
         "tst_postduty":[{"id":9000000031,"number":"D1","post":9000000021,"org":1},{"id":9000000032,"number":"D2","post":9000000022,"org":1}]}""";

    /** The target home already holds P1 (another id, older data, its own attachment and control row) and its duty D1. */
    private static final String TARGET = """
        {"tst_grade":[{"id":9000000571,"number":"A"},{"id":9000000572,"number":"B"}],
         "tst_level":[{"id":9000000511,"number":"L1","grade":9000000571},{"id":9000000512,"number":"L2","grade":9000000572}],
         "tst_post":[{"id":9000000521,"enable":"1","number":"P1","name":"Old developer","level":9000000512,"createorg":1,"entryentity":[{"duty":"old","org":1}]}],
         "tst_postduty":[{"id":9000000531,"number":"D1","post":9000000521,"org":2}]}""";

    /**
     * Source ids of the two exported posts; the tests expect P2 to keep its id in the target,
     * where no post is numbered P2.
     */
    private static final long P1 = 9000000021L;
    private static final long P2 = 9000000022L;
    /**
     * Id of the target's own P1, which the imported P1 is expected to update in place, since the
     * post item matches on number.
     */
    private static final long STORED_P1 = 9000000521L;

    /**
     * Each call creates its own instance, so export and import use separate ones.
     */
    private static IConfigItemDomainService service() {
        return ServiceFactory.createInstance(IConfigItemDomainService.class);
    }

    /** A home with the entities, CONFIG and the given records (changed first), the control tables, the org view and attachments. */
    private static void home(Path dir, String records, Consumer<JSONObject> change, String... attachments) throws SQLException, IOException {
        TestHome home = TestHome.in(dir);
        // Every home registers the same entity definitions, one JSON object each.
        JSON.parseArray(ENTITIES).forEach(entity -> home.entity(entity.toString()));
        JSONObject all = JSON.parseObject(CONFIG);
        // Record sets replace CONFIG entries under the same entity key wholesale; SOURCE and
        // TARGET share no key with CONFIG, so both are kept.
        all.putAll(JSON.parseObject(records));
        // The change runs on the merged map, so a test can edit CONFIG rows such as
        // hrcc_configitems as well as the home's records, and rows it removes are never
        // registered.
        change.accept(all);
        all.forEach((entity, rows) -> home.records(entity, rows.toString()));
        home.open();
        try (Statement sql = Sql.connection().createStatement()) {
            // The three post control tables, with suffixes USEREG, EXC and _U, share one layout:
            // row id, the post's data id and an org id.
            for (String table : new String[]{"USEREG", "EXC", "_U"}) {
                sql.execute("CREATE TABLE T_TST_POST" + table + " (FID BIGINT PRIMARY KEY, FDATAID BIGINT, FORGID BIGINT)");
            }
            // One org-structure row per org, under view 16, the ctrlview that tst_post declares,
            // with FISCTRLUNIT set to '1'.
            sql.execute("CREATE TABLE T_ORG_STRUCTURE (FID BIGINT PRIMARY KEY, FVIEWID BIGINT, FORGID BIGINT, FISCTRLUNIT CHAR(1))");
            // The orgs are read from the changed map, so replaced org ids, as in the last test,
            // get their own rows.
            for (Object org : all.getJSONArray("bos_org")) {
                long id = ((JSONObject) org).getLongValue("id");
                sql.execute("INSERT INTO T_ORG_STRUCTURE VALUES (" + id + ", 16, " + id + ", '1')");
            }
            // An identity check on the SOURCE constant, which export passes as is. The source gets
            // control rows 901 and 902 for P1 and P2; any other home gets one row, 951, for
            // STORED_P1; all of them are under org 1.
            sql.execute(records == SOURCE ? "INSERT INTO T_TST_POSTUSEREG VALUES (901, 9000000021, 1), (902, 9000000022, 1)"
                    : "INSERT INTO T_TST_POSTUSEREG VALUES (951, 9000000521, 1)");
        }
        for (String attachment : attachments) {
            // Each attachment is written as pk:name, e.g. 9000000021:duties.txt gives pk
            // 9000000021 and file duties.txt.
            String[] pkAndName = attachment.split(":");
            Files.createDirectories(dir.resolve("files/att"));
            // The file is written under files/att and uploaded with the url att/<name>, relative
            // to the home's files directory.
            Files.writeString(dir.resolve("files/att/" + pkAndName[1]), "content of " + pkAndName[1]);
            AttachmentServiceHelper.upload("tst_post", Long.valueOf(pkAndName[0]), "attachmentpanel",
                    List.of(Map.of("name", pkAndName[1], "url", "att/" + pkAndName[1], "size", 12L, "uid", pkAndName[1])));
        }
    }

    /**
     * Builds the source home with duties.txt on P1 and handbook.txt on P2. It then exports the
     * post item for the rows whose id is P1 or P2, against data packet 61. The tests expect the
     * post item first in the result, followed by the items it references.
     */
    private static List<MainEntityBo> export(Path dir, Consumer<JSONObject> change) throws Exception {
        home(dir, SOURCE, change, P1 + ":duties.txt", P2 + ":handbook.txt");
        TransferDataParamBo param = new TransferDataParamBo("tst_post");
        param.setFieldKey("id");
        param.setCp("in");
        param.setFieldValueList(new ArrayList<>(List.of(P1, P2)));
        // Packet 61 already holds grade A, so the export can show which rows an existing packet
        // excludes.
        param.setDataPacketId(61L);
        return service().getConfItemData(param, new ArrayList<>(), 0);
    }

    /** The caller's part: the post's package as fastjson writes it, in a zip with its attachment files, imported into the target. */
    private static Map<String, Object> transfer(Path source, Path target, Consumer<JSONObject> sourceChange,
                                                Consumer<JSONObject> targetChange) throws Exception {
        // Only the post item's package is zipped; the level and grade items of the export are not
        // carried over.
        MainEntityBo post = export(source, sourceChange).get(0);
        // The target opens after the export, with old.txt attached to its stored P1.
        home(target, TARGET, targetChange, STORED_P1 + ":old.txt");
        Files.createDirectories(target.resolve("files/temp"));
        // The zip mirrors the item's folder: the JSON goes under tst_post/, and each file of the
        // export's attach folder goes under tst_post/attach/.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target.resolve("files/temp/tst_post.zip")))) {
            zip.putNextEntry(new ZipEntry("tst_post/tst_post.json"));
            // fastjson serializes the MainEntityBo through its getters, as a caller of the export
            // would.
            zip.write(JSON.toJSONString(post).getBytes());
            for (Path file : Files.list(Path.of(post.getConfItemZipFilePath(), "attach")).collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry("tst_post/attach/" + file.getFileName()));
                zip.write(Files.readAllBytes(file));
            }
        }
        // The path is relative to the target's files directory, where the zip was just written.
        return service().handleConfItemImportData("temp/tst_post.zip");
    }

    /** Stored records of the entity: id -> field -> value (references as their number, entries as lists). */
    private static Map<Object, JSONObject> stored(String entity) {
        // A TreeMap orders records by primary key, so key lists read in ascending id order, e.g.
        // P2 (9000000022) before STORED_P1 (9000000521).
        Map<Object, JSONObject> rows = new TreeMap<>();
        // An empty filter array loads every record of the entity.
        for (DynamicObject record : Store.load(entity, null, new QFilter[0], null)) {
            JSONObject fields = new JSONObject();
            record.getDynamicObjectType().getProperties().forEach(prop -> {
                Object value = record.get(prop.getName());
                // Base-data values become their number, entry lists become the duty of each row,
                // and anything else its string form; entryentity thus reads back through getString
                // as e.g. "[code]".
                fields.put(prop.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getString("number")
                        : value instanceof List ? ((List<?>) value).stream().map(row -> ((DynamicObject) row).getString("duty")).collect(Collectors.toList())
                        : value == null ? null : value.toString());
            });
            rows.put(record.getPkValue(), fields);
        }
        return rows;
    }

    private static List<String> attachmentsOf(long pk) {
        // Sorting the names makes the comparison independent of upload order.
        return AttachmentServiceHelper.getAttachments("tst_post", pk, "attachmentpanel", false).stream()
                .map(row -> (String) row.get("name")).sorted().collect(Collectors.toList());
    }

    private static List<Long> controlRows() throws SQLException {
        // Defaults to the data ids, which the tests compare against post ids.
        return controlRows("FDATAID");
    }

    private static List<Long> controlRows(String column) throws SQLException {
        List<Long> dataIds = new ArrayList<>();
        // Rows are ordered by data id whichever column is returned, so FORGID values line up with
        // their posts.
        try (Statement sql = Sql.connection().createStatement(); ResultSet rs = sql.executeQuery("SELECT " + column + " FROM T_TST_POSTUSEREG ORDER BY FDATAID")) {
            while (rs.next()) {
                dataIds.add(rs.getLong(1));
            }
        }
        return dataIds;
    }

    /**
     * Value of the first field with that name in an exported row, or null when the row has none.
     */
    private static Object field(RowDataBo row, String name) {
        return row.getFieldBoList().stream().filter(f -> name.equals(f.getFieldName())).map(FieldBo::getFieldValue).findFirst().orElse(null);
    }

    /**
     * Export: the item's filter trims entries, related duties and referenced items are packed,
     * control scripts name both posts, and rows already in the packet are left out.
     */
    @Test
    void exportPacksItemRelatedRowsReferencedItemsAndControlScripts(@TempDir Path source) throws Exception {
        // The item's delete filter keeps the entry rows named by duty, and the entry has an F7 the filter does not name.
        List<MainEntityBo> items = export(source, all -> all.getJSONArray("hrcc_configitems").getJSONObject(0)
                .put("deffilter", "{\"entryentity.duty\":[\"code\",\"test\"]}"));

        // Referenced items follow the post in the chain post to level to grade.
        assertEquals(List.of("tst_post", "tst_level", "tst_grade"), items.stream().map(MainEntityBo::getEntityNumber).collect(Collectors.toList()));
        MainEntityBo post = items.get(0);
        assertEquals(List.of(P1, P2), post.getRowDataBoList().stream().map(RowDataBo::getPkId).collect(Collectors.toList()));
        // P1's entries have duties code, review and plan; the filter keeps only code, so one row.
        assertEquals(1, ((List<?>) field(post.getRowDataBoList().get(0), "entryentity")).size());
        // related duties carry their post's row index
        assertEquals(List.of(1, 2), post.getRelEntityBoList().get(0).getRowDataBoList().stream().map(RowDataBo::getIndex).collect(Collectors.toList()));
        // The first control table's script is expected to name both source ids, from control rows
        // 901 and 902.
        String script = post.getCtrlRelTableBoList().get(0).getKsql();
        assertTrue(script.contains("9000000021") && script.contains("9000000022"), script);
        // bos_org is expected as a system config item; posts refer to it through createorg, and
        // ricc_configitems lists it.
        assertEquals("bos_org", post.getSysConfItemBoList().get(0).getConfItemEntityNumber());
        // grade A is already in packet 61, also when reached one level down
        assertEquals(List.of(9000000072L), items.get(2).getRowDataBoList().stream().map(RowDataBo::getPkId).collect(Collectors.toList()));
    }

    /**
     * Import with level L2 absent from the target: P1 updates the stored P1, and P2 is refused.
     */
    @Test
    void importUpdatesMatchedRowsRepointsReferencesAndSkipsRowsWithMissingReferences(@TempDir Path source, @TempDir Path target) throws Exception {
        // the target lacks level L2, which P2 refers to
        Map<String, Object> result = transfer(source, target, all -> { },
                all -> all.getJSONArray("tst_level").remove(1));

        // Code 1 is expected even though one row fails.
        assertEquals(1, result.get("code"));
        assertEquals(1, result.get("successCount"));
        assertEquals(1, result.get("failedCount"));
        // The failure message names the unresolved reference by its number.
        assertTrue(result.get("msg").toString().contains("L2"), result.get("msg").toString());
        Map<Object, JSONObject> posts = stored("tst_post");
        // P2 is not inserted; the only post is the stored one, under its target id.
        assertEquals(List.of(STORED_P1), new ArrayList<>(posts.keySet()));
        assertEquals("Developer", posts.get(STORED_P1).getString("name"));
        // The level reference is repointed by number, from the target's L2 to its L1.
        assertEquals("L1", posts.get(STORED_P1).getString("level"));
        // D1 matches the stored duty 9000000531, and D2, whose post failed, is not stored.
        assertEquals(List.of(9000000531L), new ArrayList<>(stored("tst_postduty").keySet()));
        assertEquals("P1", stored("tst_postduty").get(9000000531L).getString("post"));
        // Exactly one control row remains, for STORED_P1: P1's source row lands on the stored id
        // rather than being added.
        assertEquals(List.of(STORED_P1), controlRows());
    }

    /**
     * Both posts succeed; the updated post's attachments are replaced by the source's, and the new
     * post keeps its own.
     */
    @Test
    void attachmentsTravelWithTheirRecords(@TempDir Path source, @TempDir Path target) throws Exception {
        Map<String, Object> result = transfer(source, target, all -> { }, all -> { });

        assertEquals(2, result.get("successCount"));
        // old.txt is gone, and only duties.txt, carried over from P1, remains.
        assertEquals(List.of("duties.txt"), attachmentsOf(STORED_P1));
        // P2 was inserted with its source id, so its attachment is looked up under that id.
        assertEquals(List.of("handbook.txt"), attachmentsOf(P2));
    }

    /**
     * Import with L1 absent: the failing P1 leaves the stored P1's fields, entries, duty, control
     * row and attachment as they were, while P2 goes in.
     */
    @Test
    void failedRowMatchingAStoredRecordLeavesItAsItWas(@TempDir Path source, @TempDir Path target) throws Exception {
        // P1, the first row, matches the stored P1 and fails: the target lacks level L1
        Map<String, Object> result = transfer(source, target, all -> { },
                all -> all.getJSONArray("tst_level").remove(0));

        assertEquals(1, result.get("successCount"));
        assertEquals(1, result.get("failedCount"));
        JSONObject p1 = stored("tst_post").get(STORED_P1);
        assertEquals("Old developer", p1.getString("name"));
        // The stored entry still holds only the target's own duty, old.
        assertEquals("[old]", p1.getString("entryentity"));
        assertTrue(stored("tst_post").containsKey(P2));
        // D2 is inserted with its source id, and D1 keeps the target's row.
        assertEquals(List.of(9000000032L, 9000000531L), new ArrayList<>(stored("tst_postduty").keySet()));
        // D1's org stays BR, the target's org 2, and not the source's HQ.
        assertEquals("BR", stored("tst_postduty").get(9000000531L).getString("org"));
        // P2 adds a control row, and STORED_P1 keeps row 951.
        assertEquals(List.of(P2, STORED_P1), controlRows());
        assertEquals(List.of("old.txt"), attachmentsOf(STORED_P1));
        // No attachment is stored under P1's source id either.
        assertEquals(List.of(), attachmentsOf(P1));
    }

    /**
     * Matching on two key fields, given in the reverse of the entity's field order; both P1 rows
     * have number P1 and enable 1, so they still match.
     */
    @Test
    void rowsMatchOnSeveralKeyFields(@TempDir Path source, @TempDir Path target) throws Exception {
        // the target's post item matches on number and enable, listed against the entity's field order
        transfer(source, target, all -> { },
                all -> all.getJSONArray("hrcc_configitems").getJSONObject(0).put("keyfields", "number,enable"));

        // Same outcome as a number-only key: P2 is added and the stored P1 is updated, not
        // duplicated.
        assertEquals(List.of(P2, STORED_P1), new ArrayList<>(stored("tst_post").keySet()));
        assertEquals("P1", stored("tst_postduty").get(9000000531L).getString("post"));
    }

    /**
     * With entrypartsuccess set on the source item, entry rows whose reference cannot be resolved
     * are dropped, and the post still counts as a success.
     */
    @Test
    void entryPartSuccessDropsOnlyTheFailingEntryRows(@TempDir Path source, @TempDir Path target) throws Exception {
        // two entry rows of P1 refer to org BR, which the target lacks
        Map<String, Object> result = transfer(source, target,
                all -> all.getJSONArray("hrcc_configitems").getJSONObject(0).put("entrypartsuccess", true),
                all -> all.getJSONArray("bos_org").remove(1));

        assertEquals(2, result.get("successCount"));
        assertEquals(0, result.get("failedCount"));
        // The message is expected to name BR once for each dropped row, review and plan.
        assertEquals(2, result.get("msg").toString().split("BR").length - 1, result.get("msg").toString());
        // Only the code row, whose org is HQ, survives.
        assertEquals("[code]", stored("tst_post").get(STORED_P1).getString("entryentity"));
        // The attachments still travel with the partly imported post.
        assertEquals(List.of("duties.txt"), attachmentsOf(STORED_P1));
    }

    /**
     * Posts with no references at all still fail when one of their related duties fails.
     */
    @Test
    void relatedRowFailureFailsItsPostAlsoWhenThePostHasNoReferences(@TempDir Path source, @TempDir Path target) throws Exception {
        // posts without any F7 value; duty D2 refers to org BR, which the target lacks
        Map<String, Object> result = transfer(source, target, all -> {
            // Strips level, createorg and the entry rows, so the posts themselves have no
            // base-data value to resolve.
            for (Object post : all.getJSONArray("tst_post")) {
                ((JSONObject) post).remove("level");
                ((JSONObject) post).remove("createorg");
                ((JSONObject) post).put("entryentity", new JSONArray());
            }
            // D2 moves to org 2, BR, which the target then lacks.
            all.getJSONArray("tst_postduty").getJSONObject(1).put("org", 2);
        }, all -> all.getJSONArray("bos_org").remove(1));

        // P2 fails through D2, and the message names that duty.
        assertEquals(1, result.get("successCount"));
        assertEquals(1, result.get("failedCount"));
        assertTrue(result.get("msg").toString().contains("D2"), result.get("msg").toString());
        // Neither P2 nor D2 is stored.
        assertEquals(List.of(STORED_P1), new ArrayList<>(stored("tst_post").keySet()));
        assertEquals(Arrays.asList(9000000531L), new ArrayList<>(stored("tst_postduty").keySet()));
    }

    /**
     * A related row two levels down fails its post too; neither the post nor its duty is stored.
     */
    @Test
    void secondLevelRowFailureFailsItsPostAndLeavesItsTree(@TempDir Path source, @TempDir Path target) throws Exception {
        // task K1 hangs below duty D2 of post P2 and uses tool T-IDE, which the target lacks
        Consumer<JSONObject> taskRelation = all -> all.getJSONArray("hrcc_relentityconf").add(JSON.parseObject("""
            {"id":2002,"parent":2001,"longnumber":"2001!2002","configitem":1001,"configitemnumber":"tst_post","sourceentity":"tst_postduty",
             "sourcefieldnumber":"id","relentity":"tst_dutytask","relfieldnumber":"duty","keyfields":"number"}"""));
        // The source gets the relation plus tool T-IDE and task K1 on D2; the target gets only the
        // relation, so T-IDE has no match there.
        Map<String, Object> result = transfer(source, target, taskRelation.andThen(all -> {
            all.put("tst_tool", JSON.parseArray("[{\"id\":9000000041,\"number\":\"T-IDE\"}]"));
            all.put("tst_dutytask", JSON.parseArray("[{\"id\":9000000051,\"number\":\"K1\",\"duty\":9000000032,\"tool\":9000000041}]"));
        }), taskRelation);

        // P2 fails through K1's tool, and P1 still succeeds.
        assertEquals(1, result.get("successCount"));
        assertEquals(1, result.get("failedCount"));
        assertTrue(result.get("msg").toString().contains("T-IDE"), result.get("msg").toString());
        assertEquals(List.of(STORED_P1), new ArrayList<>(stored("tst_post").keySet()));
        // D2 is not stored either, so the post's whole tree stays out.
        assertEquals(List.of(9000000531L), new ArrayList<>(stored("tst_postduty").keySet()));
    }

    /**
     * A second import of the same package still succeeds after one control table is dropped.
     */
    @Test
    void importSkipsAControlTableThisEnvironmentLacks(@TempDir Path source, @TempDir Path target) throws Exception {
        // The first transfer leaves the zip in the target's files/temp, where the second import
        // reads it again.
        transfer(source, target, all -> { }, all -> { });
        try (Statement sql = Sql.connection().createStatement()) {
            // Drops T_TST_POST_U through the same connection that the read-back helpers use.
            sql.execute("DROP TABLE T_TST_POST_U");
        }
        Map<String, Object> result = service().handleConfItemImportData("temp/tst_post.zip");

        assertEquals(2, result.get("successCount"));
        // Still exactly two control rows: the re-import adds none.
        assertEquals(List.of(P2, STORED_P1), controlRows());
    }

    /**
     * Control rows are expected to take the target's org ids.
     */
    @Test
    void controlRowsTakeThisEnvironmentsOrgIdsAlsoInTheLastColumn(@TempDir Path source, @TempDir Path target) throws Exception {
        // HQ and BR stand here under other ids; a control row's org is its last value
        transfer(source, target, all -> { },
                all -> all.put("bos_org", JSON.parseArray("[{\"id\":11,\"number\":\"HQ\"},{\"id\":12,\"number\":\"BR\"}]")));

        // Rows are ordered by data id, P2 then STORED_P1. Both were under org 1, HQ, and both are
        // expected with HQ's id here, 11, including the stored row 951.
        assertEquals(List.of(11L, 11L), controlRows("FORGID"));
    }
}
