/*
 * Checks how the config item micro service picks key fields for each entity. A temporary home is
 * filled with six entity definitions and with rows for config items, their relations and key-field
 * settings. getEntityKeyFields is then asked for five entities at once, and for none.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemMicroService;
import standin.TestHome;

class ConfigItemMicroServiceImplTest {

    /**
     * One entity of each kind: a config item's own key fields, the key fields its relation gives a related entity
     * (whose own item has none), a key-field row, an entity with a number and one without.
     */
    @Test
    void keyFieldsByPriority(@TempDir Path dir) {
        // Row 21 ties item 11 to the entity object 0UNI, whose number is demo_unit; row 32 for
        // bos_org has enable "0".
        TestHome.in(dir)
            .entity("{\"number\": \"bos_org\", \"modelType\": \"BaseFormModel\", \"fields\": [{\"name\": \"number\", \"type\": \"text\"}]}")
            .entity("{\"number\": \"bos_entityobject\", \"pkType\": \"string\", \"fields\": [{\"name\": \"number\", \"type\": \"text\"}]}")
            .entity("{\"number\": \"demo_jobgrade\", \"fields\": [{\"name\": \"number\", \"type\": \"text\"}, {\"name\": \"level\", \"type\": \"integer\"}]}")
            .entity("{\"number\": \"demo_unit\", \"fields\": [{\"name\": \"code\", \"type\": \"text\"}, {\"name\": \"org\", \"type\": \"basedata\", \"entity\": \"bos_org\"}]}")
            .entity("{\"number\": \"demo_position\", \"fields\": [{\"name\": \"number\", \"type\": \"text\"}, {\"name\": \"poscode\", \"type\": \"text\"}]}")
            .entity("{\"number\": \"demo_note\", \"fields\": [{\"name\": \"content\", \"type\": \"text\"}]}")
            .records("bos_entityobject", "[{\"id\": \"0UNI\", \"number\": \"demo_unit\"}]")
            .records("hrcc_configitems", "[{\"id\": 11, \"number\": \"demo_jobgrade\", \"keyfields\": \",number,level,\", \"enable\": \"1\"},"
                + " {\"id\": 12, \"number\": \"demo_unit\", \"keyfields\": \"\", \"enable\": \"1\"}]")
            .records("hrcc_relentityconf", "[{\"id\": 21, \"configitem\": 11, \"relentity\": \"0UNI\", \"keyfields\": \",code,org,\"}]")
            .records("hrcc_rentitykeyfieldcon", "[{\"id\": 31, \"number\": \"demo_position\", \"keyfields\": \",poscode,\", \"enable\": \"1\"},"
                + " {\"id\": 32, \"number\": \"bos_org\", \"keyfields\": \",name,\", \"enable\": \"0\"}]")
            .open();
        IConfigItemMicroService service = ServiceFactory.getService(IConfigItemMicroService.class);

        // Worked expectations: demo_jobgrade keeps its own item's list. demo_unit's own item is
        // empty, so relation 21 supplies code and org, and the base-data field org is expected as
        // org.number. demo_position takes row 31. bos_org's row 32 is disabled, so it falls back
        // to its number field. demo_note has no number field and gets id.
        assertEquals(Map.of("demo_jobgrade", ",number,level,", "demo_unit", ",code,org.number,", "demo_position", ",poscode,",
                "bos_org", ",number,", "demo_note", ",id,"),
            service.getEntityKeyFields(Set.of("demo_jobgrade", "demo_unit", "demo_position", "bos_org", "demo_note")));
        // An empty request is expected to give an empty map.
        assertEquals(Map.of(), service.getEntityKeyFields(Set.of()));
    }
}
