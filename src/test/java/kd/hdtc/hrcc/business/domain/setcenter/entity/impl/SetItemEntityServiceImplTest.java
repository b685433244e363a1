/*
 * Checks two entity services taken from ServiceFactory against a temporary home seeded with
 * records: updateFilterParam writes filter JSON into the filterconfig of each set item named by
 * id, and loadByNumberSet fetches groups by number. filterOf reads a stored filter back through
 * queryById, so each write is checked through the same service.
 */
package kd.hdtc.hrcc.business.domain.setcenter.entity.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.setcenter.entity.ISetItemEntityService;
import kd.hdtc.hrcc.business.domain.setcenter.entity.ISetItemGroupEntityService;
import standin.Store;
import standin.TestHome;

/** Set items' list filters are stored per set item; groups are found by number. */
class SetItemEntityServiceImplTest {

    private static final String SET_ITEMS = """
        [{"id":1,"number":"pos","name":"Positions","enable":"1"},{"id":2,"number":"job","name":"Jobs","enable":"1","filterconfig":"{}"}]""";

    private static final String GROUPS = """
        [{"id":10,"number":"G1","name":"HR","enable":"1"},{"id":11,"number":"G1-01","name":"Staff","enable":"0","parent":10}]""";

    private static String filterOf(long id) {
        return ServiceFactory.getService(ISetItemEntityService.class).queryById(id).getString("filterconfig");
    }

    @Test
    void updateFilterParamStoresEachFilterOnItsSetItem(@TempDir Path dir) {
        TestHome.in(dir).records("hrcc_setitem", SET_ITEMS).open();
        ISetItemEntityService setItems = ServiceFactory.getService(ISetItemEntityService.class);

        // Id 99 has no set item, so its filter is dropped without creating a record; the call
        // still returns true because item 1 was updated, and item 2 keeps its own filter.
        assertTrue(setItems.updateFilterParam(Map.of(1L, "{\"filterRow\":[]}", 99L, "{\"lost\":1}")));
        assertEquals("{\"filterRow\":[]}", filterOf(1));
        assertEquals("{}", filterOf(2));
        assertEquals(2, Store.count("hrcc_setitem", null));

        // When no id matches, or the map is empty, the result is false and item 1 keeps its
        // earlier filter.
        assertFalse(setItems.updateFilterParam(Map.of(98L, "x", 99L, "y")));
        assertFalse(setItems.updateFilterParam(Map.of()));
        assertEquals("{\"filterRow\":[]}", filterOf(1));
    }

    @Test
    void groupsAreFoundByNumberEnabledOrNot(@TempDir Path dir) {
        TestHome.in(dir).records("hrcc_setitemgroup", GROUPS).open();
        // G1-01 is disabled yet still returned, the unknown G9 is simply absent, and parent.number
        // is read through the parent reference to id 10.
        Set<String> found = Arrays.stream(ServiceFactory.getService(ISetItemGroupEntityService.class).loadByNumberSet(Set.of("G1-01", "G9")))
            .map(group -> group.getString("parent.number") + ">" + group.getString("number")).collect(Collectors.toSet());
        assertEquals(Set.of("G1>G1-01"), found);
    }
}
