/*
 * Checks how ISetItemToolDomainService turns import rows into the set-item group tree. tool seeds
 * a temporary home with the row entity and two stored groups, rows builds unsaved row objects from
 * JSON, and group and count read the stored groups back. saveGroupData creates or updates groups
 * level by level and links each row to its deepest group. executeOpValidate reports failing groups
 * by number and leaves the stored groups unchanged.
 */
package kd.hdtc.hrcc.business.domain.setcenter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.setcenter.ISetItemToolDomainService;
import standin.Store;
import standin.TestHome;

/** Set-item group import: rows naming groups on up to four levels become the group tree. */
class SetItemToolDomainServiceImplTest {

    /**
     * Each level has a number column and a name column; group is the basedata field where
     * saveGroupData writes the row's deepest group.
     */
    private static final String ROW_ENTITY = """
        {"number":"demo_setitemimp","fields":[{"name":"number","type":"text"},
         {"name":"onelevelgroupnumber","type":"text"},{"name":"onelevelgroupname","type":"text"},
         {"name":"twolevelgroupnumber","type":"text"},{"name":"twolevelgroupname","type":"text"},
         {"name":"threelevelgroupnumber","type":"text"},{"name":"threelevelgroupname","type":"text"},
         {"name":"fourlevelgroupnumber","type":"text"},{"name":"fourlevelgroupname","type":"text"},
         {"name":"group","type":"basedata","entity":"hrcc_setitemgroup"}]}""";

    /** Stored: root G1 (index 1) with child G1-01 (index 101). */
    private static final String GROUPS = """
        [{"id":10,"number":"G1","name":"HR (old)","enable":"1","status":"C","issyspreset":true,"index":1},
         {"id":11,"number":"G1-01","name":"Staff","enable":"1","status":"C","parent":10,"index":101}]""";

    /**
     * Seeds the home before fetching the service, so every test starts from the same two stored
     * groups, G1 (index 1) and G1-01 (index 101).
     */
    private static ISetItemToolDomainService tool(Path dir) {
        TestHome.in(dir).entity(ROW_ENTITY).records("hrcc_setitemgroup", GROUPS).open();
        return ServiceFactory.getService(ISetItemToolDomainService.class);
    }

    /** Import rows from a JSON array of field -> value objects. */
    private static DynamicObject[] rows(String json) {
        return JSON.parseArray(json).stream().map(item -> {
            // Rows are new objects of the import entity that the test never saves; each JSON key
            // is set as the field of the same name, so keys must name ROW_ENTITY fields, and
            // columns left out stay unset.
            DynamicObject row = Store.newObject("demo_setitemimp");
            ((JSONObject) item).forEach(row::set);
            return row;
        }).toArray(DynamicObject[]::new);
    }

    private static DynamicObject group(String number) {
        // Loads by exact number; asserting a single hit also proves that an import never
        // duplicates a group that already exists.
        DynamicObject[] found = Store.load("hrcc_setitemgroup", null, new QFilter("number", "=", number).toArray(), null);
        assertEquals(1, found.length, number);
        return found[0];
    }

    private static int count() {
        return Store.count("hrcc_setitemgroup", null);
    }

    /** Three levels; G1 is reused by number, r3 lacks its level-3 number and so stays on its level-2 group. */
    @Test
    void rowsBuildTheGroupTree(@TempDir Path dir) {
        ISetItemToolDomainService tool = tool(dir);
        DynamicObject[] rows = rows("""
            [{"number":"r1","onelevelgroupnumber":"G1","onelevelgroupname":"HR","twolevelgroupnumber":"G1-02","twolevelgroupname":"Payroll",
              "threelevelgroupnumber":"G1-02-01","threelevelgroupname":"Tax"},
             {"number":"r2","onelevelgroupnumber":"G1","onelevelgroupname":"HR","twolevelgroupnumber":"G1-02","twolevelgroupname":"Payroll",
              "threelevelgroupnumber":"G1-02-02","threelevelgroupname":"Insurance"},
             {"number":"r3","onelevelgroupnumber":"G2","onelevelgroupname":"Finance","twolevelgroupnumber":"G2-01","twolevelgroupname":"Ledger",
              "threelevelgroupname":"Sub-ledger"}]""");
        tool.saveGroupData(rows);

        // Two stored groups plus five new ones: G1-02, G1-02-01, G1-02-02, G2 and G2-01. G1 is
        // shared by r1 and r2, and G1-02 is created once for both.
        assertEquals(7, count());
        // G1 keeps its stored id, but its name is overwritten by the row's name, so the import
        // updates as well as creates.
        assertEquals(10L, group("G1").getLong("id"));
        assertEquals("HR", group("G1").getString("name"));
        assertEquals("G1", group("G1-02").getString("parent.number"));
        assertEquals("G1-02", group("G1-02-01").getString("parent.number"));
        assertEquals("G1-02", group("G1-02-02").getString("parent.number"));
        assertEquals("G2", group("G2-01").getString("parent.number"));
        // New groups come out preset, enabled ("1") and in status C.
        assertTrue(group("G2").getBoolean("issyspreset"));
        assertEquals("1", group("G2-01").getString("enable"));
        assertEquals("C", group("G2-01").getString("status"));
        // Each row now points at its deepest group; r3's level-3 name alone did not create a
        // group, so r3 points at G2-01.
        assertEquals("G1-02-01", rows[0].getString("group.number"));
        assertEquals(group("G1-02-02").getLong("id"), rows[1].getLong("group_id"));
        assertEquals("G2-01", rows[2].getString("group.number"));
    }

    /** A new child follows its stored siblings, a first child is parent index x 100 + 1, a new root follows the largest index;
     * children of different parents in one import are numbered apart. */
    @Test
    void newGroupsGetSortIndexes(@TempDir Path dir) {
        ISetItemToolDomainService tool = tool(dir);
        tool.saveGroupData(rows("""
            [{"onelevelgroupnumber":"G1","onelevelgroupname":"HR","twolevelgroupnumber":"G1-02","twolevelgroupname":"Payroll",
              "threelevelgroupnumber":"G1-02-01","threelevelgroupname":"Tax"}]"""));
        // G1 keeps index 1. Its new child G1-02 follows the stored sibling 101 as 102, and
        // G1-02-01 is a first child, so it gets 102 x 100 + 1 = 10201.
        assertEquals(1, group("G1").getInt("index"));
        assertEquals(102, group("G1-02").getInt("index"));
        assertEquals(10201, group("G1-02-01").getInt("index"));

        // A new root takes one more than the largest index of any group, here 10201 + 1 = 10202,
        // not one more than the largest root index (1).
        tool.saveGroupData(rows("[{\"onelevelgroupnumber\":\"G3\",\"onelevelgroupname\":\"Law\"}]"));
        assertEquals(10202, group("G3").getInt("index"));

        // One import places children under two parents: G1-03 follows G1-02 (102) as 103, while
        // G4-01 is numbered from its own new parent G4, not after G1-03.
        tool.saveGroupData(rows("""
            [{"onelevelgroupnumber":"G1","onelevelgroupname":"HR","twolevelgroupnumber":"G1-03","twolevelgroupname":"Time"},
             {"onelevelgroupnumber":"G4","onelevelgroupname":"Ops","twolevelgroupnumber":"G4-01","twolevelgroupname":"Sites"}]"""));
        assertEquals(103, group("G1-03").getInt("index"));
        assertEquals(group("G4").getInt("index") * 100 + 1, group("G4-01").getInt("index"));
    }

    /** Validation stores nothing and names each group that would not save by its number. */
    @Test
    void validationNamesTheGroupsThatWouldNotSave(@TempDir Path dir) {
        ISetItemToolDomainService tool = tool(dir);
        // Row 1 has a blank level-2 name; row 2 has a blank level-1 name and a level-3 name with
        // no number.
        Map<String, String> errors = tool.executeOpValidate(rows("""
            [{"onelevelgroupnumber":"G1","onelevelgroupname":"HR","twolevelgroupnumber":"G1-02","twolevelgroupname":"  ",
              "threelevelgroupnumber":"G1-02-01","threelevelgroupname":"Tax"},
             {"onelevelgroupnumber":"G3","onelevelgroupname":" ","twolevelgroupnumber":"G3-01","twolevelgroupname":"Ledger",
              "threelevelgroupname":"No number"}]"""));
        // Errors are keyed only by the numbers of failing groups, and names holding only blanks
        // count as missing; G1-02-01 and G3-01, whose names are valid, are not reported.
        assertEquals(Set.of("G1-02", "G3"), errors.keySet());
        assertTrue(errors.get("G3").contains("required"), errors.get("G3"));
        // G1 still has its seeded name and no group was added, so validation wrote nothing, not
        // even the valid parts of the rows.
        assertEquals("HR (old)", group("G1").getString("name"));
        assertEquals(2, count());

        // A row that would save yields an empty map, and still nothing is stored.
        assertTrue(tool.executeOpValidate(rows("""
            [{"onelevelgroupnumber":"G1","onelevelgroupname":"HR","twolevelgroupnumber":"G1-05","twolevelgroupname":"New"}]""")).isEmpty());
        assertEquals(2, count());
    }
}
