/*
 * Drives the config item comparison service end to end on a temporary home that holds the package
 * file, entity metadata, the item record and this environment's job grades. Each test calls
 * parseDataPacket, then getTargetEntityData, then dataCompare, in that order: the target query is
 * built from the parsed source rows, and the comparison needs both sides. Results are read back by
 * grade number, and per field by the diffType of each detail, where the assertions use 0 for
 * equal, 1 for different and 2 for ignored. Most tests pass rows through a JSON round trip;
 * referencesAndEntryRows and rowsPairWhateverTheItemGives also pass rows along without copying
 * them.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDataCompareService;
import standin.TestHome;

/**
 * A package of three job grades compared with this environment, which holds the first one
 * unchanged, the second with another organisation and level, and not the third.
 */
class ConfigItemDataCompareServiceImplTest {

    /**
     * Id of the config item row that item() writes; passing it as itemId finds the item by id,
     * while the 42 used elsewhere matches no item row.
     */
    private static final long ITEM = 2096509960656566289L;
    /**
     * Path of the package relative to the home's files directory; makeHome writes PACKAGE there
     * and every parseDataPacket call reads it by this path.
     */
    private static final String URL = "packets/demo_jobgrade.json";

    /**
     * Metadata of the grade entity: main fields, an entry step and a sub-entry stepitem under it,
     * with multilingual and org reference fields at each depth so ignore flags can be checked at
     * every level.
     */
    private static final String JOB_GRADE = """
        {"number": "demo_jobgrade", "modelType": "BaseFormModel", "table": "t_demo_jobgrade", "fields": [
         {"name": "number", "type": "text"}, {"name": "name", "type": "multilang", "caption": {"zh_CN": "名称", "en_US": "Name"}},
         {"name": "org", "type": "basedata", "entity": "bos_org"}, {"name": "level", "type": "integer"}, {"name": "stepcount", "type": "integer"},
         {"name": "step", "type": "entry", "fields": [{"name": "stepcode", "type": "text"},
           {"name": "stepname", "type": "multilang", "caption": {"zh_CN": "步骤", "en_US": "Step"}},
           {"name": "steporg", "type": "basedata", "entity": "bos_org"},
           {"name": "stepitem", "type": "subentry", "fields": [
             {"name": "itemname", "type": "multilang", "caption": {"zh_CN": "事项", "en_US": "Item"}},
             {"name": "itemorg", "type": "basedata", "entity": "bos_org"}]}]}]}""";
    /**
     * Grades already in this environment: JG01 equals its package row; JG02 has org 502 and level
     * 3 where the package has 501 and 4; JG03 is absent.
     */
    private static final String TARGET_GRADES = """
        [{"id": 1001, "number": "JG01", "name": {"zh_CN": "一级", "en_US": "One"}, "org": 501, "level": 1, "stepcount": 1,
          "step": [{"id": 7001, "seq": 1, "stepcode": "S1", "stepname": {"zh_CN": "入职", "en_US": "Join"}, "steporg": 501,
                    "stepitem": [{"id": 8001, "seq": 1, "itemname": {"zh_CN": "签约", "en_US": "Sign"}, "itemorg": 501}]}]},
         {"id": 1002, "number": "JG02", "name": {"zh_CN": "二级", "en_US": "Two"}, "org": 502, "level": 3, "stepcount": 0}]""";
    /** The package as the export writes it: the rows of the grades with their fields. */
    private static final String PACKAGE = """
        {"entityNumber": "demo_jobgrade", "rowDataBoList": [
         {"pkId": 1001, "structLongId": "1001", "fieldBoList": [{"fieldName": "id", "fieldValue": 1001}, {"fieldName": "number", "fieldValue": "JG01"},
          {"fieldName": "name", "fieldType": "MuliLangTextProp", "fieldValue": [{"fieldName": "zh_CN", "fieldValue": "一级"}, {"fieldName": "en_US", "fieldValue": "One"}]},
          {"fieldName": "org", "fieldType": "BasedataProp", "fieldValue": [{"fieldName": "id", "fieldValue": 501}, {"fieldName": "number", "fieldValue": "ORG-A"}]},
          {"fieldName": "level", "fieldValue": 1}, {"fieldName": "stepcount", "fieldValue": 1},
          {"fieldName": "step", "fieldType": "EntryProp", "fieldValue": [{"pkId": 7001, "parentId": 1001, "fieldBoList": [
            {"fieldName": "id", "fieldValue": 7001}, {"fieldName": "seq", "fieldValue": 1}, {"fieldName": "stepcode", "fieldValue": "S1"},
            {"fieldName": "stepname", "fieldType": "MuliLangTextProp", "fieldValue": [{"fieldName": "zh_CN", "fieldValue": "入职"}, {"fieldName": "en_US", "fieldValue": "Join"}]},
            {"fieldName": "steporg", "fieldType": "BasedataProp", "fieldValue": [{"fieldName": "id", "fieldValue": 501}, {"fieldName": "number", "fieldValue": "ORG-A"}]},
            {"fieldName": "stepitem", "fieldType": "SubEntryProp", "fieldValue": [{"pkId": 8001, "parentId": 7001, "fieldBoList": [
              {"fieldName": "id", "fieldValue": 8001}, {"fieldName": "seq", "fieldValue": 1},
              {"fieldName": "itemname", "fieldType": "MuliLangTextProp", "fieldValue": [{"fieldName": "zh_CN", "fieldValue": "签约"}, {"fieldName": "en_US", "fieldValue": "Sign"}]},
              {"fieldName": "itemorg", "fieldType": "BasedataProp", "fieldValue": [{"fieldName": "id", "fieldValue": 501}, {"fieldName": "number", "fieldValue": "ORG-A"}]}]}]}]}]}]},
         {"pkId": 1002, "structLongId": "1002", "fieldBoList": [{"fieldName": "id", "fieldValue": 1002}, {"fieldName": "number", "fieldValue": "JG02"},
          {"fieldName": "name", "fieldType": "MuliLangTextProp", "fieldValue": [{"fieldName": "zh_CN", "fieldValue": "二级"}, {"fieldName": "en_US", "fieldValue": "Two"}]},
          {"fieldName": "org", "fieldType": "BasedataProp", "fieldValue": [{"fieldName": "id", "fieldValue": 501}, {"fieldName": "number", "fieldValue": "ORG-A"}]},
          {"fieldName": "level", "fieldValue": 4}, {"fieldName": "stepcount", "fieldValue": 0}]},
         {"pkId": 1003, "structLongId": "1003", "fieldBoList": [{"fieldName": "id", "fieldValue": 1003}, {"fieldName": "number", "fieldValue": "JG03"},
          {"fieldName": "org", "fieldType": "BasedataProp", "fieldValue": [{"fieldName": "id", "fieldValue": 502}, {"fieldName": "number", "fieldValue": "ORG-B"}]},
          {"fieldName": "level", "fieldValue": 5}]}]}""";

    /**
     * Kept so a test can replace records and reopen the home after makeHome has run.
     */
    private TestHome home;
    private IConfigItemDataCompareService service;

    @BeforeEach
    void makeHome(@TempDir Path dir) throws IOException {
        // The package has to be on disk before any parseDataPacket call, so the directory and file
        // are written first.
        Files.createDirectories(dir.resolve("files/packets"));
        Files.writeString(dir.resolve("files/" + URL), PACKAGE);
        // Registers the metadata that the grade's references resolve against, then the records:
        // orgs 501 and 502 with the numbers the package carries, the target grades, and the item
        // keyed on number.
        home = TestHome.in(dir)
            .entity("{\"number\": \"bos_org\", \"modelType\": \"BaseFormModel\", \"table\": \"t_org\", \"fields\": [{\"name\": \"number\", \"type\": \"text\"}]}")
            .entity("{\"number\": \"bos_entityobject\", \"pkType\": \"string\", \"fields\": [{\"name\": \"number\", \"type\": \"text\"}]}")
            .entity("{\"number\": \"ricc_configitems\", \"fields\": [{\"name\": \"enable\", \"type\": \"combo\"},"
                + " {\"name\": \"page\", \"type\": \"basedata\", \"entity\": \"bos_entityobject\"}]}")
            .entity(JOB_GRADE)
            .records("bos_org", "[{\"id\": 501, \"number\": \"ORG-A\"}, {\"id\": 502, \"number\": \"ORG-B\"}]")
            .records("demo_jobgrade", TARGET_GRADES)
            .records("hrcc_configitems", item(",number,"))
            .open();
        // Fetched after open(), so each test gets a service on its own freshly seeded home.
        service = ServiceFactory.getService(IConfigItemDataCompareService.class);
    }

    /**
     * One config item row for the grade entity with the key fields written as given: ",number,"
     * comes back unchanged as keyFields, and "" leaves the item with none.
     */
    private static String item(String keyFields) {
        return "[{\"id\": " + ITEM + ", \"number\": \"demo_jobgrade\", \"keyfields\": \"" + keyFields + "\", \"enable\": \"1\","
            + " \"issyspreset\": false, \"bizdatastate\": \"1\"}]";
    }

    @Test
    void comparesAPackageWithThisEnvironment() {
        // keyFields echoes the item's value, and selectCount counts the package rows, which are
        // all three grades.
        Map<String, Object> parsed = service.parseDataPacket(ITEM, "demo_jobgrade", URL);
        assertEquals(",number,", parsed.get("keyFields"));
        assertEquals(3, parsed.get("selectCount"));
        List<List<Map<String, Object>>> source = remote(parsed.get("selectDatas"));
        // Built from the source rows; it returns 2 because JG03 is only in the package.
        List<List<Map<String, Object>>> target = remote(service.getTargetEntityData(ITEM, "demo_jobgrade", source));
        assertEquals(2, target.size());

        // No ignore flags, so every field counts: JG02 differs in org (501/ORG-A against
        // 502/ORG-B) and in level (4 against 3), while stepcount is 0 on both sides.
        Map<String, Object> result = service.dataCompare(params(ITEM, source, target, Map.of()));
        // errMessage serves as the assertion message, so a failed comparison shows its reason.
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("errMessage")));
        Map<String, Map<String, Object>> byNumber = byNumber(result);
        assertEquals("0", byNumber.get("JG01").get("compareResult"));
        assertEquals("1", byNumber.get("JG02").get("compareResult"));
        assertEquals(Map.of("level", "1", "org.id", "1", "org.number", "1", "stepcount", "0"), diffTypes(byNumber.get("JG02"), "level", "org.id", "org.number", "stepcount"));
        // A row that only the package has still appears, marked different, with an empty target
        // map.
        assertEquals("1", byNumber.get("JG03").get("compareResult"));
        assertEquals(Map.of(), byNumber.get("JG03").get("tarDataMap"));

        // An entity with no item behind it fails during parsing, with a message that names the
        // entity.
        KDBizException unknown = assertThrows(KDBizException.class, () -> service.parseDataPacket(42L, "demo_nosuch", URL));
        assertTrue(unknown.getMessage().contains("demo_nosuch"), unknown.getMessage());
        // Missing source rows give a result with success false rather than an exception.
        Map<String, Object> noSource = service.dataCompare(params(ITEM, null, target, Map.of()));
        assertEquals(Boolean.FALSE, noSource.get("success"));
    }

    /** Languages other than the current one, reference ids and the primary key are ignored in main fields, entries and sub-entries alike. */
    @Test
    void ignoreFlagsReachEntriesAndSubEntries() {
        // With English as the current language, name.en_US is compared and name.zh_CN is ignored.
        RequestContext.get().setLang(Lang.en_US);
        List<List<Map<String, Object>>> source = remote(service.parseDataPacket(ITEM, "demo_jobgrade", URL).get("selectDatas"));
        // All three flags are on at once.
        Map<String, Boolean> all = Map.of("isIgnoreMultilingual", true, "isIgnoreBdId", true, "isIgnoreKey", true);
        Map<String, Map<String, Object>> byNumber = byNumber(service.dataCompare(
            params(ITEM, source, remote(service.getTargetEntityData(ITEM, "demo_jobgrade", source)), all)));

        // Fields from every depth: main, the step entry and the stepitem sub-entry.
        Map<String, String> one = diffTypes(byNumber.get("JG01"), "id", "name.zh_CN", "name.en_US", "org.id", "org.number", "step.stepname.zh_CN",
            "step.steporg.id", "step.stepitem.itemname.zh_CN", "step.stepitem.itemorg.id", "step.stepitem.itemorg.number");
        // Ignored fields report 2 even where both sides agree; the reference number and the
        // current language are still compared, and they are equal here, so they report 0.
        assertEquals(Map.of("id", "2", "name.zh_CN", "2", "name.en_US", "0", "org.id", "2", "org.number", "0", "step.stepname.zh_CN", "2",
            "step.steporg.id", "2", "step.stepitem.itemname.zh_CN", "2", "step.stepitem.itemorg.id", "2",
            "step.stepitem.itemorg.number", "0"), one);
        // Ignoring the reference id does not hide the reference number, so JG02's ORG-A against
        // ORG-B still reports 1 and the row stays different.
        assertEquals(Map.of("org.id", "2", "org.number", "1"), diffTypes(byNumber.get("JG02"), "org.id", "org.number"));
        assertEquals("1", byNumber.get("JG02").get("compareResult"));
    }

    /**
     * A reference is the same record when its id is, even handed over in one process, where the package's ids are
     * Integers and this environment's Longs. Entry rows pair by their own pk; a row only this environment has is a
     * difference, and a main field named like an entry stays a main field.
     */
    @Test
    void referencesAndEntryRows() {
        // rows() keeps the parsed objects as they are, so the source ids keep the types the parser
        // produced.
        List<List<Map<String, Object>>> source = rows(service.parseDataPacket(ITEM, "demo_jobgrade", URL).get("selectDatas"));
        // Swaps the orgs so that JG02 now matches the package's 501 and JG01 has 502; steporg and
        // itemorg are untouched because their key text has no quote right before org. S9 changes
        // the step code, and sub-entry row 8002 goes before 8001 in the target only.
        home.records("demo_jobgrade", TARGET_GRADES.replace("\"org\": 501", "\"org\": 502").replace("\"org\": 502, \"level\": 3", "\"org\": 501, \"level\": 3")
            .replace("\"S1\"", "\"S9\"").replace("\"stepitem\": [", "\"stepitem\": [{\"id\": 8002, \"seq\": 2, \"itemorg\": 502}, ")).open();
        // Target rows are used as returned, with no round trip.
        List<List<Map<String, Object>>> target = service.getTargetEntityData(ITEM, "demo_jobgrade", source);
        Map<String, Map<String, Object>> inProcess = byNumber(service.dataCompare(params(ITEM, source, target, Map.of())));
        // Equal ids held in different boxed types still count as the same reference.
        assertEquals(Map.of("org.id", "0", "org.number", "0"), diffTypes(inProcess.get("JG02"), "org.id", "org.number"));
        assertEquals(Map.of("org.id", "1", "org.number", "1"), diffTypes(inProcess.get("JG01"), "org.id", "org.number"));

        // The same rows again, this time after a JSON round trip.
        Map<String, Object> one = byNumber(service.dataCompare(params(ITEM, remote(source), remote(target), Map.of()))).get("JG01");
        // steporg is unchanged, so within the entry only the code differs; stepcount is compared
        // as a main field and matches.
        assertEquals(Map.of("step.steporg.id", "0", "step.stepcode", "1", "stepcount", "0"),
            diffTypes(one, "step.steporg.id", "step.stepcode", "stepcount"));
        // The extra target row shows up as a detail that has no current value.
        List<Map<String, Object>> targetOnly = details(one).stream()
            .filter(d -> "step.stepitem.itemorg.id".equals(d.get("fieldKey")) && d.get("curValue") == null).toList();
        assertEquals(1, targetOnly.size(), "the sub-entry row only this environment has");
        assertEquals("1", targetOnly.get(0).get("diffType"));
    }

    /** Rows paired by key field while their ids differ: each field is compared once, and with the key ignored they are the same. */
    @Test
    void rowsPairedByKeyFieldWithOtherIds() {
        // Gives JG01 a new id in the target, so only its number pairs it with the package row.
        home.records("demo_jobgrade", TARGET_GRADES.replace("\"id\": 1001,", "\"id\": 1101,")).open();
        List<List<Map<String, Object>>> source = remote(service.parseDataPacket(ITEM, "demo_jobgrade", URL).get("selectDatas"));
        // Only isIgnoreKey is set, so the id is the single differing field and it is ignored.
        Map<String, Object> one = byNumber(service.dataCompare(params(ITEM, source,
            remote(service.getTargetEntityData(ITEM, "demo_jobgrade", source)), Map.of("isIgnoreKey", true)))).get("JG01");
        assertEquals("0", one.get("compareResult"));
    }

    /** Rows pair by pk even when the item has no key fields, and the item is found by number when its id is another environment's. */
    @Test
    void rowsPairWhateverTheItemGives() {
        // The item has no key fields, and the package is compared with itself, so rows can only
        // pair by pk.
        home.records("hrcc_configitems", item("")).open();
        List<List<Map<String, Object>>> packet = rows(service.parseDataPacket(ITEM, "demo_jobgrade", URL).get("selectDatas"));
        Map<String, Map<String, Object>> byNumber = byNumber(service.dataCompare(params(ITEM, packet, packet, Map.of())));
        assertEquals(Map.of("JG01", "0", "JG02", "0", "JG03", "0"), results(byNumber));

        // Key field restored; itemId 42 matches no item row, so the item has to be found by entity
        // number.
        home.records("hrcc_configitems", item(",number,")).open();
        // The package rows are the source, so results follow the fixture: JG01 equal, JG02
        // different, JG03 only in the package.
        List<List<Map<String, Object>>> target = remote(service.getTargetEntityData(42L, "demo_jobgrade", packet));
        byNumber = byNumber(service.dataCompare(params(42L, packet, target, Map.of())));
        assertEquals(Map.of("JG01", "0", "JG02", "1", "JG03", "1"), results(byNumber));
    }

    /**
     * Builds the request map that dataCompare reads; a null source is put in as it is, which the
     * first test's failure case relies on.
     */
    private static Map<String, Object> params(long itemId, Object source, Object target, Map<String, Boolean> ignore) {
        Map<String, Object> params = new HashMap<>();
        params.put("entityNumber", "demo_jobgrade");
        params.put("itemId", itemId);
        params.put("sourceData", source);
        params.put("tarData", target);
        params.put("isIgnore", ignore);
        return params;
    }

    /** The rows as the next call gets them from the platform: through JSON, as from another server. */
    private static List<List<Map<String, Object>>> remote(Object rows) {
        // fastjson serialises and reparses, so both sides come back as JSONObjects, with ids that
        // fit an int as Integer.
        return rows(JSON.parse(JSON.toJSONString(rows)));
    }

    @SuppressWarnings("unchecked")
    private static List<List<Map<String, Object>>> rows(Object rows) {
        // An unchecked cast only; a value of another shape fails later, where it is read.
        return (List<List<Map<String, Object>>>) rows;
    }

    /** Result rows by the grade number of whichever side has one. */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> byNumber(Map<String, Object> result) {
        // TreeMap keeps the grades in number order; a later row with the same number replaces an
        // earlier one.
        Map<String, Map<String, Object>> byNumber = new TreeMap<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) result.get("dataCompareResult")) {
            Object number = ((Map<String, Object>) row.get("curDataMap")).get("number");
            // Falls back to the target map for rows the package lacks; a row with neither number
            // is filed under "null".
            byNumber.put(String.valueOf(number != null ? number : ((Map<String, Object>) row.get("tarDataMap")).get("number")), row);
        }
        return byNumber;
    }

    private static Map<String, String> results(Map<String, Map<String, Object>> byNumber) {
        Map<String, String> results = new TreeMap<>();
        // Reduces each row to its compareResult so a whole comparison fits one assertion.
        byNumber.forEach((number, row) -> results.put(number, (String) row.get("compareResult")));
        return results;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> details(Map<String, Object> row) {
        return (List<Map<String, Object>>) row.get("dataDetailList");
    }

    /** Difference type of each key asked for, as the first detail with the key gives it. */
    private static Map<String, String> diffTypes(Map<String, Object> row, String... keys) {
        Map<String, String> types = new HashMap<>();
        for (String key : keys) {
            // Only the first matching detail counts, and a key with no detail stays out of the
            // map, so an expected map also asserts which keys exist.
            details(row).stream().filter(d -> key.equals(d.get("fieldKey"))).findFirst()
                .ifPresent(d -> types.put(key, (String) d.get("diffType")));
        }
        return types;
    }
}
