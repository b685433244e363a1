/*
 * Tests which lookups of the two config-item entity services leave out disabled records. The same
 * three items, 202 of them disabled, are stored in both hrcc_confitem and hrcc_riccconfitem. For
 * the conf item service, queryByBizEntityIds drops 202, while queryByEntityNumbers and queryByIds
 * keep it. For the ricc service, queryByIds drops 202, while queryOne returns it.
 */
package kd.hdtc.hrcc.business.domain.confcenter.entity.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.confcenter.entity.IConfItemEntityService;
import kd.hdtc.hrcc.business.domain.confcenter.entity.IRiccConfItemEntityService;
import standin.TestHome;

/** Look-ups of config-centre items: which ones skip disabled records and which do not. */
class ConfItemEntityServiceImplTest {

    /**
     * The string primary key lets bizentity hold ids such as EO_A, which the items refer to.
     */
    private static final String ENTITY = """
        {"number":"bos_entityobject","pkType":"string","fields":[{"name":"number","type":"text"}]}""";

    /**
     * 202 and 203 share both the name Job and the entity EO_B; only 202 is disabled.
     */
    private static final String ITEMS = """
        [{"id":201,"number":"ci_pos","name":"Position","bizentity":"EO_A","enable":"1"},
         {"id":202,"number":"ci_job","name":"Job","bizentity":"EO_B","enable":"0"},
         {"id":203,"number":"ci_job2","name":"Job","bizentity":"EO_B","enable":"1"}]""";

    /**
     * Numbers are sorted so results compare regardless of order, and a null record shows as "-".
     */
    private static String numbers(DynamicObject... records) {
        return Arrays.stream(records).map(r -> r == null ? "-" : r.getString("number")).sorted().collect(Collectors.joining(","));
    }

    @Test
    void lookUpsByEntityAndNameAndId(@TempDir Path dir) {
        // Both config-item entities get identical rows, so any difference in results comes from
        // the services alone.
        TestHome.in(dir).entity(ENTITY).records("bos_entityobject", "[{\"id\":\"EO_A\",\"number\":\"demo_a\"},{\"id\":\"EO_B\",\"number\":\"demo_b\"}]")
            .records("hrcc_confitem", ITEMS).records("hrcc_riccconfitem", ITEMS).open();
        IConfItemEntityService items = ServiceFactory.getService(IConfItemEntityService.class);
        assertEquals("ci_job2", numbers(items.queryByBizEntityIds(List.of("EO_B"))));
        assertEquals("ci_job,ci_job2", numbers(items.queryByEntityNumbers(List.of("demo_b"))));
        // The unknown id 999 is skipped silently, while disabled 202 is returned.
        assertEquals("ci_job,ci_pos", numbers(items.queryByIds(List.of(201L, 202L, 999L))));
        Map<String, DynamicObject> byName = items.queryByNames(List.of("Job", "Nobody"));
        // Two records are named Job but only one key comes back; the unknown name has no entry.
        assertEquals("[Job]", byName.keySet().toString());
        // Empty input gives an empty array, not null.
        assertEquals(0, items.queryByBizEntityIds(List.of()).length);

        IRiccConfItemEntityService riccItems = ServiceFactory.getService(IRiccConfItemEntityService.class);
        // Here 202 is dropped even though it was asked for by id.
        assertEquals("ci_job2,ci_pos", numbers(riccItems.queryByIds(List.of(201L, 202L, 203L))));
        assertEquals("ci_job", numbers(riccItems.queryOne(202L)));
    }
}
