/*
 * Checks the combo lists that EntityFieldDealUtils builds from entity metadata for the file-import
 * configuration. Each test first writes an employee entity and an org entity into a temporary home
 * through home, then calls one picker and flattens its ComboItems with shown into value=caption
 * strings, so each expected list fixes both order and captions. The employee has head fields, an
 * attachment panel and a jobs entry that holds a nested entry, a subentry, a picture and an
 * attachment.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.form.field.ComboItem;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import standin.TestHome;

/** Field pickers of the file-import configuration: "value=caption" entries for an employee with an entry. */
class EntityFieldDealUtilsTest {

    /**
     * The fields cover each type the pickers treat differently: basedata, mulbasedata, picture,
     * attachment and a text field with an empty alias, and inside jobs a nested entry and a
     * subentry. The expected field lists leave out skills, files, memo, inner and steps.
     */
    private static final String EMPLOYEE = """
        {"number":"demo_emp","name":"Employee","attachmentPanels":[{"key":"resumepanel","name":"Resume"}],"fields":[
         {"name":"number","type":"text","caption":"Code"},{"name":"org","type":"basedata","entity":"demo_org","caption":"Org"},
         {"name":"skills","type":"mulbasedata","entity":"demo_org"},{"name":"photo","type":"picture","caption":"Photo"},
         {"name":"files","type":"attachment","caption":"Files"},{"name":"memo","type":"text","alias":""},
         {"name":"jobs","type":"entry","caption":"Jobs","fields":[{"name":"dept","type":"basedata","entity":"demo_org","caption":"Dept"},
           {"name":"inner","type":"entry","fields":[{"name":"x","type":"text"}]},
           {"name":"badge","type":"picture","caption":"Badge"},{"name":"contract","type":"attachment","caption":"Contract"},
           {"name":"steps","type":"subentry","fields":[{"name":"step","type":"text"}]}]}]}""";

    /**
     * Every basedata field points here, so the captions No. and Title become the last part of each
     * expanded basedata caption.
     */
    private static final String ORG = """
        {"number":"demo_org","modelType":"BaseFormModel","fields":[{"name":"number","type":"text","caption":"No."},{"name":"name","type":"text","caption":"Title"}]}""";

    private static void home(Path dir) {
        // Must run before any picker call, because the pickers read the demo_emp and demo_org
        // definitions from this home.
        TestHome.in(dir).entity(EMPLOYEE).entity(ORG).open();
    }

    private static List<String> shown(List<ComboItem> items) {
        // Joins value and localized caption so that one list comparison checks both, keeping the
        // picker's item order.
        return items.stream().map(item -> item.getValue() + "=" + item.getCaption().getLocaleValue()).collect(Collectors.toList());
    }

    @Test
    void fieldPickerListsHeadAndEntryFields(@TempDir Path dir) {
        home(dir);
        List<String> keys = new ArrayList<>();
        // The callback receives one bean per chosen field, in picker order.
        List<String> items = shown(EntityFieldDealUtils.initComboFieldVal("demo_emp", bean -> keys.add(bean.getValueKey())));
        // Basedata org expands to id, number and name, with captions chained as Org.<org caption>;
        // the entry adds its own id and seq before its fields, and the head id has id as its
        // caption.
        assertEquals(List.of("id=id", "number=Code", "org.id=Org.主键id", "org.number=Org.No.", "org.name=Org.Title", "photo=Photo",
            "jobs.id=Jobs.主键id", "jobs.seq=Jobs.seq", "jobs.dept.id=Jobs.Dept.主键id", "jobs.dept.number=Jobs.Dept.No.",
            "jobs.dept.name=Jobs.Dept.Title", "jobs.badge=Jobs.Badge"), items);
        // Head fields report their bare key and entry fields a key prefixed with entity and entry;
        // org is reported once although it yields three items, and jobs itself is not reported,
        // only its id, seq and fields.
        assertEquals("[id, number, org, photo, demo_emp.jobs.id, demo_emp.jobs.seq, demo_emp.jobs.dept, demo_emp.jobs.badge]", keys.toString());
    }

    @Test
    void fullFieldPickerPrefixesTheEntity(@TempDir Path dir) {
        home(dir);
        // Same order as the plain picker, but every value starts with the entity number and every
        // caption with the entity name; a null callback is accepted.
        assertEquals(List.of("demo_emp.id=Employee.id", "demo_emp.number=Employee.Code", "demo_emp.org.id=Employee.Org.主键id",
            "demo_emp.org.number=Employee.Org.No.", "demo_emp.org.name=Employee.Org.Title", "demo_emp.photo=Employee.Photo",
            "demo_emp.jobs.id=Employee.Jobs.主键id", "demo_emp.jobs.seq=Employee.Jobs.seq", "demo_emp.jobs.dept.id=Employee.Jobs.Dept.主键id",
            "demo_emp.jobs.dept.number=Employee.Jobs.Dept.No.", "demo_emp.jobs.dept.name=Employee.Jobs.Dept.Title",
            "demo_emp.jobs.badge=Employee.Jobs.Badge"), shown(EntityFieldDealUtils.initComboFullFieldVal("demo_emp", null)));
    }

    @Test
    void pictureAttachmentAndPanelPickers(@TempDir Path dir) {
        home(dir);
        // The picture picker keeps only picture fields, from the head and from the entry, in
        // full-path form; the attachment picker does the same for attachment fields.
        assertEquals(List.of("demo_emp.photo=Employee.Photo", "demo_emp.jobs.badge=Employee.Jobs.Badge"),
            shown(EntityFieldDealUtils.getComboPictureVal("demo_emp", null)));
        assertEquals(List.of("demo_emp.files=Employee.Files", "demo_emp.jobs.contract=Employee.Jobs.Contract"),
            shown(EntityFieldDealUtils.getComboAttachmentVal("demo_emp", null)));
        // The panel picker lists the entity's attachment panels, not its fields; looking up a
        // panel by key returns it, and an unknown key raises HDTCBizException instead of returning
        // null.
        assertEquals(List.of("demo_emp.resumepanel=Employee.Resume"), shown(EntityFieldDealUtils.getComboAttachmentApVal("demo_emp", null)));
        assertEquals("resumepanel", EntityFieldDealUtils.getAttachmentApInfo("demo_emp", "resumepanel", null).getKey());
        assertThrows(HDTCBizException.class, () -> EntityFieldDealUtils.getAttachmentApInfo("demo_emp", "nopanel", null));
    }
}
