/*
 * Tests InitBusiConfigUtils.showBusiView, which builds the show parameter for the page of a set
 * item. The test home holds one demo entity per model type, plus a made-up model type. The tests
 * check which parameter class each model type and open type give, and how a container key switches
 * the page from a new main tab to an in-container view. They also check how EntityOpenParam's
 * redirect form, simple filters and stored filter condition end up in the list filter.
 */
package kd.hdtc.hrcc.business.common.utils.busiconf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.hdtc.hrcc.common.model.EntityOpenParam;
import standin.TestHome;

/** The page a set item opens: the show parameter by the entity's model type, its container and list filters. */
class InitBusiConfigUtilsTest {

    /**
     * Each model type gives an entity named demo_ plus its lowercased name, for example
     * ParameterFormModel_public gives demo_parameterformmodel_public. Every entity has number,
     * status and an org basedata field that points to demo_billformmodel. OtherModel is not one of
     * the known model types and serves to check the fallback.
     */
    private static TestHome home(Path dir) {
        TestHome home = TestHome.in(dir);
        for (String model : List.of("BillFormModel", "BaseFormModel", "QueryListModel", "ReportFormModel", "ReportQueryListModel",
                "DynamicFormModel", "MobileFormModel", "ParameterFormModel_public", "ParameterFormModel_listoption", "OtherModel")) {
            home.entity("{\"number\":\"demo_" + model.toLowerCase() + "\",\"modelType\":\"" + model + "\",\"fields\":[{\"name\":\"number\",\"type\":\"text\"},"
                + "{\"name\":\"status\",\"type\":\"text\"},{\"name\":\"org\",\"type\":\"basedata\",\"entity\":\"demo_billformmodel\"}]}");
        }
        return home.open();
    }

    /**
     * The open params are parsed from JSON with fastjson, so each test can write them as literals.
     */
    private static EntityOpenParam param(String json) {
        return JSON.parseObject(json, EntityOpenParam.class);
    }

    @Test
    void setItemListOpensInItsContainerWithItsFilters(@TempDir Path dir) {
        home(dir);
        // Because its type is Long, the org filter's "1,2" is split into longs; status has no
        // type, so "A,B" stays text. The third argument is the container key.
        FormShowParameter shown = InitBusiConfigUtils.showBusiView(param("""
            {"openType":"LIST","formId":"bos_list","filterParamList":[{"filterField":"org","filterValue":"1,2","filterFieldType":"Long"},
             {"filterField":"status","filterValue":"A,B"}]}"""), "demo_billformmodel", "tabap");
        ListShowParameter list = (ListShowParameter) shown;
        assertEquals("demo_billformmodel", list.getBillFormId());
        assertEquals("bos_list", list.getFormId());
        assertEquals(ShowType.InContainer, list.getOpenStyle().getShowType());
        assertEquals("tabap", list.getOpenStyle().getTargetKey());
        // Each simple filter becomes an "in" filter on its field, and both are joined with AND
        // into a single QFilter of the list.
        assertEquals("[((org in (1, 2)) AND (status in (A, B)))]", list.getListFilterParameter().getQFilters().toString());
    }

    @Test
    void modelTypeChoosesTheParameter(@TempDir Path dir) {
        home(dir);
        // Each case is entity suffix, open type and expected class. The open type only matters for
        // bill and base models, where LIST gives a list and FORM a base form. Report models give a
        // ReportShowParameter and parameter models a ParameterShowParameter for either open type,
        // and the unknown model type falls back to BaseShowParameter.
        Object[][] cases = {
            {"billformmodel", "LIST", ListShowParameter.class}, {"billformmodel", "FORM", BaseShowParameter.class},
            {"baseformmodel", "LIST", ListShowParameter.class}, {"querylistmodel", "FORM", BaseShowParameter.class},
            {"reportformmodel", "LIST", ReportShowParameter.class}, {"reportquerylistmodel", "FORM", ReportShowParameter.class},
            {"dynamicformmodel", "LIST", FormShowParameter.class}, {"mobileformmodel", "LIST", MobileFormShowParameter.class},
            {"parameterformmodel_public", "FORM", ParameterShowParameter.class},
            {"parameterformmodel_listoption", "LIST", ParameterShowParameter.class}, {"othermodel", "LIST", BaseShowParameter.class}};
        for (Object[] c : cases) {
            String entity = "demo_" + c[0];
            // Without a container key, the page opens in a new main tab.
            FormShowParameter inTab = InitBusiConfigUtils.showBusiView(entity, null, (String) c[1]);
            assertEquals(c[2], inTab.getClass(), entity + " " + c[1]);
            assertEquals(ShowType.MainNewTabPage, inTab.getOpenStyle().getShowType(), entity);
            FormShowParameter inBox = InitBusiConfigUtils.showBusiView(entity, "box", (String) c[1]);
            assertEquals(ShowType.InContainer, inBox.getOpenStyle().getShowType(), entity);
            assertEquals("box", inBox.getOpenStyle().getTargetKey(), entity);
            // A list carries the entity as its billFormId; every other parameter carries it as its
            // formId.
            assertEquals(entity, inBox instanceof ListShowParameter ? ((ListShowParameter) inBox).getBillFormId() : inBox.getFormId());
        }
        // An unknown entity and a null entity both give null instead of an exception.
        assertNull(InitBusiConfigUtils.showBusiView("demo_unknown", null, "LIST"));
        assertNull(InitBusiConfigUtils.showBusiView((String) null, "box", "LIST"));
    }

    /** showBillFormId redirects; a stored filter condition wins over the simple filters; without either param the list opens plainly. */
    @Test
    void openParamRedirectsAndFilterConditionWins(@TempDir Path dir) {
        home(dir);
        // The quotes are escaped twice: once for the Java literal and once because the condition
        // is itself a JSON string value inside the param JSON. Its first row, org in [7], carries
        // OR as the logic that joins it to the next row, status = C.
        String condition = "{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"org\\\",\\\"compareType\\\":\\\"in\\\",\\\"value\\\":[{\\\"value\\\":\\\"7\\\"}],"
            + "\\\"logic\\\":\\\"OR\\\"},{\\\"fieldName\\\":\\\"status\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[{\\\"value\\\":\\\"C\\\"}]}]}";
        // The param's showBillFormId replaces the entity passed as the second argument. The param
        // holds both a simple filter (number = x) and a stored condition.
        ListShowParameter list = (ListShowParameter) InitBusiConfigUtils.showBusiView(param("{\"showBillFormId\":\"demo_baseformmodel\","
            + "\"openType\":\"LIST\",\"filterParamList\":[{\"filterField\":\"number\",\"filterValue\":\"x\"}],\"filterConfigJsonStr\":\"" + condition + "\"}"),
            "demo_billformmodel", null);
        assertEquals("demo_baseformmodel", list.getBillFormId());
        // Only the stored condition is applied: the basedata field org is filtered by org.id, the
        // two rows are joined by OR, and the number filter is missing.
        assertEquals("[((org.id in (7)) OR (status = 'C'))]", list.getListFilterParameter().getQFilters().toString());

        // The redirect also decides the class: a report entity opened as FORM gives a
        // ReportShowParameter, placed in container box.
        FormShowParameter form = InitBusiConfigUtils.showBusiView(param("{\"showBillFormId\":\"demo_reportformmodel\",\"openType\":\"FORM\"}"),
            "demo_billformmodel", "box");
        assertEquals(ReportShowParameter.class, form.getClass());
        assertEquals(ShowType.InContainer, form.getOpenStyle().getShowType());

        // With a null param, the given entity opens as a list with an empty filter list.
        ListShowParameter plain = (ListShowParameter) InitBusiConfigUtils.showBusiView((EntityOpenParam) null, "demo_billformmodel", null);
        assertEquals("[]", plain.getListFilterParameter().getQFilters().toString());
    }
}
