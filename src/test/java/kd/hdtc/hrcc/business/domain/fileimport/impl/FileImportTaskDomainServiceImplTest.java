/*
 * Exercises the file-import configuration and task services from end to end, against a temporary
 * home seeded with entity metadata, records, a mapping sheet and two zip uploads. Before each
 * test, home() registers the PLATFORM entities, loads users, an old attachment, employees, configs
 * and task 7001, then writes files.zip, more.zip and map.xlsx under files/upload. Tests then call
 * start() to parse the sheet, unpack the zips for CFG01 and hand the rows to
 * fileImportTaskProcessing. Some tests then run the job and check task 7001's entries, the
 * employee records and the stored files. Tests that reopen the home with altered configs must do
 * so before start(), since the task reads the config it finds then.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportConfigEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSingleFilePreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskData;
import kd.hdtc.hrcc.business.domain.fileimport.service.IFileImportExecuteSubTaskEndSingleService;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.business.task.execute.FileImportTaskExecuteServiceImpl;
import standin.FilesStore;
import standin.Host;
import standin.Store;
import standin.TestHome;

/**
 * The upload jobs of the file import: configuration, preview, task creation, its run, resume and
 * the task views, on an employee entity with a picture, attachment fields on the head and in an entry, and
 * an attachment panel.
 */
class FileImportTaskDomainServiceImplTest {

    /**
     * One JSON entity per top-level object; home() splits before each line starting with "{", so
     * continuation lines must stay indented or they would be split off as broken entities.
     * demo_emp offers each bound kind: picture photo, head attachment certs, entry attachment
     * jobs.docs and a panel with checkDuplicateFileName set.
     */
    private static final String PLATFORM = """
        {"number":"bd_attachment","name":"Attachment","modelType":"BaseFormModel","table":"t_bd_attachment","fields":[{"name":"name","type":"text"},
          {"name":"url","type":"text"},{"name":"type","type":"text"},{"name":"size","type":"long"},{"name":"uid","type":"text"},
          {"name":"description","type":"text"},{"name":"createtime","type":"datetime"},{"name":"creator","type":"basedata","entity":"bos_user"}]}
        {"number":"bos_attachment","name":"Panel file","modelType":"BaseFormModel","table":"T_BAS_ATTACHMENT","sqlTable":true,"pkColumn":"FID",
          "fields":[{"name":"fnumber","type":"text"},{"name":"ffileid","type":"text"},{"name":"finterid","type":"text"},{"name":"fbilltype","type":"text"},
          {"name":"fattachmentpanel","type":"text"}]}
        {"number":"bos_user","name":"User","modelType":"BaseFormModel","table":"t_sec_user","fields":[{"name":"number","type":"text"},{"name":"name","type":"text"}]}
        {"number":"bos_entityobject","name":"Entity","modelType":"BaseFormModel","table":"t_meta_entity","pkType":"string","fields":[{"name":"number","type":"text"}]}
        {"number":"demo_emp","name":"Employee","modelType":"BaseFormModel","table":"t_demo_emp","appId":"demo",
          "attachmentPanels":[{"key":"attachmentpanel","name":"Files","checkDuplicateFileName":true}],
          "fields":[{"name":"number","type":"text"},{"name":"name","type":"text"},{"name":"photo","type":"picture"},
            {"name":"jobs","type":"entry","fields":[{"name":"title","type":"text"},{"name":"docs","type":"attachment"}]},
            {"name":"certs","type":"attachment"}]}
        """;

    /**
     * CFG01 is the only enabled config of import source "1" and carries the three sub-scenes the
     * tests use: PIC (one jpg/png, single update), ATT (one pdf, single update) and PNL (up to
     * three files, with the Notify plug-in). With size 1, the 2 MiB big.pdf is rejected while
     * 10-byte files pass. CFG02 (source "2") and the disabled CFG03 only matter to the cache query
     * test.
     */
    private static final String CONFIGS = """
        [{"id":9001,"number":"CFG01","name":"Employee files","mainentity":"demo_emp","keyfields":"demo_emp.number","importsource":"1","enable":"1",
          "showfieldentryentity":[{"showcolnumber":"demo_emp.number"},{"showcolnumber":"demo_emp.name"}],
          "cfgentryentity":[
           {"id":9101,"scenenumber":"PIC","specialide":"PIC","fieldtype":"1","fieldnumber":"demo_emp.photo","num":1,"size":1,"format":"jpg,png","issingleupdate":true},
           {"id":9102,"scenenumber":"ATT","specialide":"ATT","fieldtype":"2","fieldnumber":"demo_emp.certs","num":1,"size":1,"format":"pdf","issingleupdate":true},
           {"id":9103,"scenenumber":"PNL","specialide":"PNL","fieldtype":"3","fieldnumber":"demo_emp.attachmentpanel","num":3,"size":1,
            "singleplugin":"kd.hdtc.hrcc.business.domain.fileimport.impl.FileImportTaskDomainServiceImplTest$Notify"}]},
         {"id":9002,"number":"CFG02","name":"s-HR files","mainentity":"demo_emp","keyfields":"demo_emp.number","importsource":"2","enable":"1"},
         {"id":9003,"number":"CFG03","name":"Old files","mainentity":"demo_emp","keyfields":"demo_emp.number","importsource":"1","enable":"0"}]
        """;

    /** The configs with an attachment field sub-scene that takes three files and adds to the record's files. */
    private static final String ATT_MANY = CONFIGS.replace("\"num\":1,\"size\":1,\"format\":\"pdf\",\"issingleupdate\":true", "\"num\":3,\"size\":1,\"format\":\"pdf\"");

    /**
     * Crafted so each preview failure has a cause. E999 is absent, so dave.jpg fails HAS_NO_DATA.
     * E005 appears twice, so twice.pdf fails HAS_TOO_MANY_DATA. Bob's job row already holds
     * attachment 8001, so a DOC file for him meets an occupied field. Dan's number is the text
     * "1004", while the sheet writes it as a numeric cell.
     */
    private static final String EMPLOYEES = """
        [{"id":5001,"number":"E001","name":"Alice"},{"id":5002,"number":"E002","name":"Bob","jobs":[{"id":601,"title":"Clerk","docs":[8001]}]},
         {"id":5003,"number":"E003","name":"Carol"},
         {"id":5004,"number":"1004","name":"Dan"},{"id":5005,"number":"E005","name":"Eve"},{"id":5006,"number":"E005","name":"Eve too"}]
        """;

    /** Sheet rows: sub-scene, zip, file, employee number (a leading # makes a numeric cell). */
    private static final String[][] ROWS = {{"PIC", "files.zip", "alice.jpg", "E001"}, {"ATT", "files.zip", "bob.pdf", "E002"},
        {"PNL", "files.zip", "carol.txt", "E003"}, {"PIC", "files.zip", "dave.jpg", "E999"}, {"PIC", "more.zip", "dan.png", "#1004"}};

    /**
     * The plug-ins are named in the config only by class name, so the test has no instance to ask;
     * a static list collects what Notify sees, and home() clears it so one test's calls never leak
     * into the next.
     */
    private static final List<String> NOTIFIED = new ArrayList<>();

    /** A customer's post-plug-in of the panel sub-scene: notes the files it is handed. */
    public static class Notify implements IFileImportExecuteSubTaskEndSingleService {
        @Override
        public void executeEndTask(List<DynamicObject> subTasks, List<FileImportSubTaskResultBean> results) {
            // Sub-tasks and results are paired by index, so results.get(i) is read as the outcome
            // of subTasks.get(i); a normal run yields "carol.txt=true".
            for (int i = 0; i < subTasks.size(); i++) {
                NOTIFIED.add(subTasks.get(i).getString("filename") + "=" + results.get(i).getSuccess());
            }
        }
    }

    /** A customer's post-plug-in of the picture sub-scene: turns alice's file down. */
    public static class Refuse implements IFileImportExecuteSubTaskEndSingleService {
        @Override
        public void executeEndTask(List<DynamicObject> subTasks, List<FileImportSubTaskResultBean> results) {
            // Only the result at alice's index is flipped to failure;
            // runTaskMarksOnlyTheSubTasksThatSucceeded expects that to add a fail entry and leave
            // her dealstatus at "0".
            for (int i = 0; i < subTasks.size(); i++) {
                if ("alice.jpg".equals(subTasks.get(i).getString("filename"))) {
                    results.get(i).setSuccess(false);
                    results.get(i).setMsg("refused");
                }
            }
        }
    }

    /**
     * The per-test temporary directory; tests resolve paths such as files/local/fileimport under
     * it to see what the import unpacked or removed.
     */
    private Path home;
    /**
     * Fetched when JUnit builds the test instance, before home() opens the seeded home; the calls
     * made through it happen later, inside the tests.
     */
    private final IFileImportTaskDomainService tasks = ServiceFactory.getService(IFileImportTaskDomainService.class);
    private final IFileImportConfigDomainService configs = ServiceFactory.getService(IFileImportConfigDomainService.class);

    /**
     * Runs before each test on a fresh TempDir, so every test starts from the same records, task
     * 7001 in status "5", and freshly written uploads.
     */
    @BeforeEach
    void home(@TempDir Path dir) throws Exception {
        home = dir;
        TestHome testHome = TestHome.in(dir);
        for (String entity : PLATFORM.strip().split("\n(?=\\{)")) {
            testHome.entity(entity);
        }
        // The hrcc_fileimporttaskop panel is not seeded here; attachments() fills it on first use.
        // Tests that need other records call TestHome.in(home).records(...).open() again,
        // replacing what this chain loaded.
        testHome.records("bos_user", "[{\"id\":1,\"number\":\"admin\",\"name\":\"Admin\"}]")
            .records("bos_entityobject", "[{\"id\":\"demo_emp\",\"number\":\"demo_emp\"}]")
            .records("bd_attachment", "[{\"id\":8001,\"name\":\"contract.pdf\",\"url\":\"old/contract.pdf\"}]")
            .records("demo_emp", EMPLOYEES).records("hrcc_fileimportconfig", CONFIGS)
            .records("hrcc_fileimporttask", "[{\"id\":7001,\"number\":\"T1\",\"name\":\"Batch\",\"creator\":1,\"tasktype\":\"1\",\"taskstatus\":\"5\"}]")
            .open();
        NOTIFIED.clear();
        // Each entry's body is "content of <zip>/<entry>", so a bound file can be traced back to
        // the zip it came from.
        zip("files.zip", "alice.jpg", "bob.pdf", "carol.txt", "dave.jpg");
        zip("more.zip", "dan.png");
        // Written last, after the zips, so every row of ROWS names a zip that exists; only
        // dave.jpg's row lacks a matching employee.
        sheet(ROWS);
    }

    // ------------------------------------------------------------------ F9 configuration

    @Test
    void configIsReadBackAsItsBo() {
        FileImportConfigBo config = configs.getConfigBoById(9001L);
        assertEquals("demo_emp", config.getMainEntityNumber());
        // The key field demo_emp.number is a text field, so its data type comes back as String.
        assertEquals(String.class, config.getKeyFieldSet().iterator().next().getDataType());
        assertEquals(2, config.getShowFieldSet().size());
        Map<String, FileImportSubSceneBo> scenes = config.getFileImportSubSceneList().stream()
            .collect(Collectors.toMap(FileImportSubSceneBo::getSpecialIde, scene -> scene));
        // The sub-scene's fieldnumber "demo_emp.photo" is held without its entity prefix.
        assertEquals("photo", scenes.get("PIC").getFieldInfo().getFiledNumber());
        assertEquals(1, scenes.get("PIC").getNum());
        assertTrue(scenes.get("PIC").isSingleUpdate());
        assertTrue(scenes.get("ATT").isSupportSame());
        // PNL's support for same names follows the panel's checkDuplicateFileName; ATT is on a
        // plain attachment field without that flag.
        assertFalse(scenes.get("PNL").isSupportSame(), "the panel refuses duplicate file names");
        assertNull(configs.getConfigBoById(1L));

        IFileImportConfigEntityService entities = ServiceFactory.getService(IFileImportConfigEntityService.class);
        // Passing source "2" returns the enabled configs of the other source, keyed
        // "<importsource>_<mainentity>": only "1_demo_emp" with CFG01, since CFG03 is disabled.
        // Passing "1" in turn yields CFG02 under "2_demo_emp".
        Map<String, List<DynamicObject>> others = entities.queryConfigListFromCache("2", "id,number");
        assertEquals(List.of("1_demo_emp"), new ArrayList<>(others.keySet()));
        assertEquals("CFG01", others.get("1_demo_emp").get(0).getString("number"), "the disabled config is left out");
        assertEquals("CFG02", entities.queryConfigListFromCache("1", "id,number").get("2_demo_emp").get(0).getString("number"));
    }

    // ------------------------------------------------------------------ F5 preview

    @Test
    void previewMatchesEachFileToOneRecord() {
        Map<String, FileImportSingleFilePreviewResultBo> results = preview(file("PIC", "E001", "alice.jpg", 10), file("PNL", "E003", "carol.txt", 10));
        FileImportSingleFilePreviewResultBo alice = result(results, "alice.jpg");
        assertEquals("success", alice.getPreviewStatus());
        // A matched file carries the record's fields, including its id, as text.
        assertTrue(alice.getFileImportFieldBoList().stream().anyMatch(field -> "id".equals(field.getFiledNumber()) && "5001".equals(field.getValue())));
        assertEquals("success", result(results, "carol.txt").getPreviewStatus());
    }

    @Test
    void previewRejectsFilesAgainstTheConfig() {
        // with a sub-scene for the entry's attachment field, and the entry shown so that its rows are read
        TestHome.in(home).records("hrcc_fileimportconfig", CONFIGS.replace("{\"showcolnumber\":\"demo_emp.name\"}",
            "{\"showcolnumber\":\"demo_emp.name\"},{\"showcolnumber\":\"demo_emp.jobs.title\"}").replace("{\"id\":9103,",
            "{\"id\":9104,\"scenenumber\":\"DOC\",\"specialide\":\"DOC\",\"fieldtype\":\"2\",\"fieldnumber\":\"demo_emp.jobs.docs\",\"num\":1,\"size\":1,\"format\":\"pdf\"},{\"id\":9103,")).open();
        // Putting carol.txt into Carol's panel beforehand makes the preview's carol.txt a repeated
        // name in a panel that refuses duplicates.
        AttachmentServiceHelper.upload("demo_emp", 5003L, "attachmentpanel", List.of(Map.of("name", "carol.txt", "url", "old/carol.txt")));
        // A file listed in the sheet but flagged as absent from its zip, with size 0.
        FileImportFileFieldInfoBo.FileInfo missing = file("PNL", "E002", "gone.txt", 0);
        missing.setExistInZip(false);
        // One file per rule. file(null, ...) keeps a plain name without separators, so plain.pdf
        // cannot be split into scene and key. one.jpg and two.jpg target the same record under
        // PIC, whose num is 1. offer.pdf goes to the DOC sub-scene, which has no single update
        // while Bob's docs already holds a file.
        Map<String, FileImportSingleFilePreviewResultBo> results = preview(missing, file(null, null, "plain.pdf", 10),
            file("XYZ", "E001", "x.pdf", 10), file("ATT", "E001", "a.exe", 10), file("ATT", "E002", "big.pdf", 2 * 1024 * 1024),
            file("ATT", "E999", "nobody.pdf", 10), file("ATT", "E005", "twice.pdf", 10), file("PIC", "E001", "one.jpg", 10),
            file("PIC", "E001", "two.jpg", 10), file("PNL", "E003", "carol.txt", 10), file("DOC", "E002", "offer.pdf", 10));
        assertFail(results, "gone.txt", FileImportTipsEnum.FILE_NOT_EXIST_ERROR);
        assertFail(results, "plain.pdf", FileImportTipsEnum.FILE_NAME_ERROR);
        assertFail(results, "x.pdf", FileImportTipsEnum.HAS_NO_SUB_SCENE);
        assertFail(results, "a.exe", FileImportTipsEnum.UN_SUPPORT_FORMAT);
        assertFail(results, "big.pdf", FileImportTipsEnum.TOO_LARGE);
        assertFail(results, "nobody.pdf", FileImportTipsEnum.HAS_NO_DATA);
        assertFail(results, "twice.pdf", FileImportTipsEnum.HAS_TOO_MANY_DATA);
        assertFail(results, "one.jpg", FileImportTipsEnum.TOO_MANY);
        // Both jpgs fail, not only the second: the whole group over the limit is rejected.
        assertFail(results, "two.jpg", FileImportTipsEnum.TOO_MANY);
        assertFail(results, "carol.txt", FileImportTipsEnum.FILE_NOT_ALLOW_REPEAT_NAME);
        assertFail(results, "offer.pdf", FileImportTipsEnum.REPEAT_FILE_SINGLE_NOT_ALLOW_UPDATE);
    }

    // ------------------------------------------------------------------ F1 create, F2 run

    @Test
    void createTaskMakesOneSubTaskPerMatchedFile() throws Exception {
        start();
        DynamicObject task = task();
        // Status "1" right after creation, before any run; the message only names the state.
        assertEquals("1", task.getString("taskstatus"), "EXECUTING");
        // Compare taskWithoutValidFileIsCompleteWithoutJob, where taskid stays empty because
        // nothing is scheduled.
        assertNotNull(task.getString("taskid"));
        // Counts every sheet row, including dave.jpg, which failed: 4 successes + 1 failure = 5.
        assertEquals(5, task.getInt("filecount"));
        assertEquals(List.of("alice.jpg", "bob.pdf", "carol.txt", "dan.png"), column(task, "successentryentity", "filename"),
            "the numeric employee number 1004 matches");
        assertEquals(List.of("0"), column(task, "successentryentity", "dealstatus").stream().distinct().collect(Collectors.toList()));
        // zipurl keeps the upload url of the zip the file came from.
        assertEquals("upload/files.zip", task.getDynamicObjectCollection("successentryentity").get(0).getString("zipurl"));
        DynamicObject fail = task.getDynamicObjectCollection("failentryentity").get(0);
        assertEquals("dave.jpg", fail.getString("failfilename"));
        // The stored message is compared after strip(), so surrounding whitespace is ignored.
        assertEquals(FileImportTipsEnum.HAS_NO_DATA.getInfo(), fail.getString("failmsg_tag").strip());
        assertEquals("1", fail.getString("failtype"));
    }

    /** A sub-scene code that the sheet holds as a number is read as its text. */
    @Test
    void sheetReadsANumericSubSceneCode() throws Exception {
        sheet(new String[]{"#7", "files.zip", "bob.pdf", "E002"});
        assertEquals("7", rows().get(0).getSubSceneNum());
    }

    @Test
    void runTaskBindsTheFilesToTheRecords() throws Exception {
        // Binding old.pdf to Bob's certs first lets assertBound prove that ATT's single update
        // replaces it, leaving only bob.pdf.
        AttDto old = new AttDto();
        old.setAttKey("certs");
        old.setPath("old/old.pdf");
        old.setFileName("old.pdf");
        AttachmentServiceHelper.bindingAttachment(AttachmentServiceHelper.genBindingParam("demo_emp", "5002", List.of(old)));
        start();
        // Drives the execute service directly on this thread with the business task id, instead of
        // waiting for Host.settle().
        new FileImportTaskExecuteServiceImpl().execute(RequestContext.get(), Map.of("biz_task_id", 7001L));
        DynamicObject task = task();
        assertEquals("2", task.getString("taskstatus"), "COMPLETE");
        assertEquals(List.of("1"), column(task, "successentryentity", "dealstatus").stream().distinct().collect(Collectors.toList()));
        assertBound();
        // Only the PNL sub-scene names Notify, so it is handed carol.txt alone, and with success
        // true.
        assertEquals(List.of("carol.txt=true"), NOTIFIED);
        // Unpacked files sit under files/local/fileimport/CFG01/<zip name without .zip>; the run
        // removes them for both zips.
        assertFalse(Files.exists(home.resolve("files/local/fileimport/CFG01/files")), "the unpacked files are removed");
        assertFalse(Files.exists(home.resolve("files/local/fileimport/CFG01/more")), "for every zip");
    }

    /** Removing one task's unpacked files leaves those another task unpacked from the same zip. */
    @Test
    void unpackedFilesAreRemovedPerTask() {
        // Unpacking the same uploads for two task ids puts them in separate per-task folders,
        // files/.../<zip base>/<task id>/<entry>.
        FileImportUtils.fileImportUnZip(attachments(), "CFG01", 7001L);
        FileImportUtils.fileImportUnZip(attachments(), "CFG01", 7002L);
        FileImportUtils.deleteLocalDirFile("CFG01", "files", 7001L);
        assertFalse(Files.exists(home.resolve("files/local/fileimport/CFG01/files/7001")));
        assertTrue(Files.exists(home.resolve("files/local/fileimport/CFG01/files/7002/bob.pdf")), "task 7002 keeps its files");
    }

    /** A sub-task failed by a post-plug-in gets a fail entry, and only the other sub-tasks are marked done. */
    @Test
    void runTaskMarksOnlyTheSubTasksThatSucceeded() throws Exception {
        // Adds Refuse to the PIC sub-scene by text replacement; if the searched text ever stops
        // matching CONFIGS exactly, the config silently stays without the plug-in.
        TestHome.in(home).records("hrcc_fileimportconfig", CONFIGS.replace("\"format\":\"jpg,png\",\"issingleupdate\":true",
            "\"format\":\"jpg,png\",\"issingleupdate\":true,\"singleplugin\":\"" + Refuse.class.getName() + "\"")).open();
        start();
        Host.settle();
        DynamicObject task = task();
        // dave.jpg was failed at creation; alice.jpg is appended when the run applies Refuse's
        // verdict.
        assertEquals(List.of("dave.jpg", "alice.jpg"), column(task, "failentryentity", "failfilename"));
        Map<String, String> status = task.getDynamicObjectCollection("successentryentity").stream()
            .collect(Collectors.toMap(row -> row.getString("filename"), row -> row.getString("dealstatus")));
        assertEquals(Map.of("alice.jpg", "0", "bob.pdf", "1", "carol.txt", "1", "dan.png", "1"), status);
    }

    // ------------------------------------------------------------------ F3 resume

    @Test
    void resumeRunsAgainWhatTheAbortedJobLeft() throws Exception {
        // A regular file where files/tenant/account/images would be used makes the picture upload
        // fail, so the run ends aborted with "images" in its error log.
        Files.createDirectories(home.resolve("files/tenant/account"));
        Files.writeString(home.resolve("files/tenant/account/images"), "the image store is out of order");
        start();
        Host.settle();
        DynamicObject task = task();
        assertEquals("3", task.getString("taskstatus"), "ABORTED");
        assertTrue(task.getString("errorlog_tag").contains("images"));
        // No sub-task is marked done, so continueTask has all four left to run.
        assertEquals(List.of("0"), column(task, "successentryentity", "dealstatus").stream().distinct().collect(Collectors.toList()));

        Files.delete(home.resolve("files/tenant/account/images"));
        tasks.continueTask(7001L);
        Host.settle();
        assertEquals("2", task().getString("taskstatus"));
        assertBound();
    }

    @Test
    void resumeBindsAnAttachmentFieldFileOnce() throws Exception {
        // A batch size of 2 splits the four sub-tasks into two pages. ATT_MANY lets certs gather
        // files, so a second bind of bob.pdf on resume would show up as a duplicate row.
        TestHome.in(home).records("hrcc_baseconfig", "[{\"id\":301,\"number\":\"file.import.batch.size\",\"value\":\"2\"}]")
            .records("hrcc_fileimportconfig", ATT_MANY).open();
        start();
        // the second page (carol, dan) breaks off after the first (alice, bob) has bound its files
        Files.delete(home.resolve("files/local/fileimport/CFG01/more/7001/dan.png"));
        Host.settle();
        assertEquals("3", task().getString("taskstatus"), "ABORTED");

        tasks.continueTask(7001L);
        Host.settle();
        DynamicObject bob = Store.load("demo_emp", null, new QFilter[]{new QFilter("number", "=", "E002")}, null)[0];
        // Exactly one bob.pdf after resume: the page bound before the abort is not bound again.
        assertEquals(List.of("bob.pdf"), bob.getDynamicObjectCollection("certs").stream()
            .map(row -> row.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList()));
    }

    /** Two files of one name from two zips for one record are both kept, each with its own stored file. */
    @Test
    void runTaskKeepsSameNamedFilesOfOneRecordApart() throws Exception {
        TestHome.in(home).records("hrcc_fileimportconfig", ATT_MANY).open();
        // Rewrites more.zip so both zips hold a bob.pdf with different content.
        zip("more.zip", "dan.png", "bob.pdf");
        sheet(new String[]{"ATT", "files.zip", "bob.pdf", "E002"}, new String[]{"ATT", "more.zip", "bob.pdf", "E002"});
        start();
        Host.settle();
        DynamicObject bob = Store.load("demo_emp", null, new QFilter[]{new QFilter("number", "=", "E002")}, null)[0];
        List<String> contents = new ArrayList<>();
        for (DynamicObject row : bob.getDynamicObjectCollection("certs")) {
            try (InputStream in = FilesStore.open(row.getDynamicObject("fbasedataid").getString("url"))) {
                contents.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Sorted so the check doesn't depend on bind order; the two contents prove each row points
        // to its own stored file.
        assertEquals(List.of("content of files.zip/bob.pdf", "content of more.zip/bob.pdf"), contents.stream().sorted().collect(Collectors.toList()));
    }

    // ------------------------------------------------------------------ F4 list and inspect

    @Test
    void taskViewsShowProgressAndCounts() throws Exception {
        start();
        Host.settle();
        // Null filter, first page of size 10; only task 7001 exists.
        FileImportTaskData page = tasks.getAllValidTaskInfoList(null, 0, 10);
        assertEquals(1, page.getTotal());
        FileImportTaskBean listed = page.getTaskList().get(0);
        assertEquals(100, listed.getTaskProcess());
        // The one failure is dave.jpg, rejected at creation.
        assertEquals(1, listed.getFailNum());
        FileImportTaskBean detail = tasks.getValidTaskInfoById(7001L);
        assertEquals(4, detail.getSuccessNum());
        assertEquals("1", detail.getTaskType());
        assertEquals(100, tasks.getTaskCompletionProgress(task()));
    }

    @Test
    void taskWithoutValidFileIsCompleteWithoutJob() throws Exception {
        // Only dave.jpg's row is handed over, and it fails matching, so no sub-task remains to
        // schedule.
        start("dave.jpg");
        DynamicObject task = task();
        assertEquals("2", task.getString("taskstatus"));
        assertTrue(task.getString("taskid").isEmpty());
        // The task finishes at once with status "2", no taskid, and the no-data tip as its error
        // log.
        assertEquals(FileImportTipsEnum.EXCEL_NO_DATA_ERROR.getInfo(), task.getString("errorlog_tag"));
        assertNotNull(tasks.getValidTaskInfoById(7001L).getTaskStatusName(), "named without a schedule job");
    }

    @Test
    void taskOfUnreadableUploadIsAborted() {
        // A row whose zip name is just ".zip", with nothing unpacked for it; the failure surfaces
        // in the error log, which names getUnzipFilePath, and the task is aborted.
        FileImportExcelTempBean row = new FileImportExcelTempBean("PIC", ".zip", "alice.jpg");
        tasks.fileImportTaskProcessing(9001L, 7001L, attachments(), List.of(row));
        DynamicObject task = task();
        assertEquals("3", task.getString("taskstatus"));
        assertTrue(task.getString("errorlog_tag").contains("getUnzipFilePath"));
    }

    // ------------------------------------------------------------------ helpers

    /** The task form's uploads, parsed, unpacked and handed to the task (only the named files' rows, when named). */
    private void start(String... files) throws Exception {
        // The sheet is parsed before unpacking, and both use the CFG01 config and task 7001,
        // matching the paths the tests inspect.
        List<FileImportExcelTempBean> rows = rows();
        FileImportUtils.fileImportUnZip(attachments(), "CFG01", 7001L);
        List<String> named = List.of(files);
        tasks.fileImportTaskProcessing(9001L, 7001L, attachments(),
            rows.stream().filter(row -> named.isEmpty() || named.contains(row.getFileName())).collect(Collectors.toList()));
    }

    /** The rows of the uploaded sheet map.xlsx, as parsed for the task form. */
    @SuppressWarnings("unchecked")
    private List<FileImportExcelTempBean> rows() throws Exception {
        // The parser needs the config to read the sheet's column codes, such as CFG01.specialide
        // and demo_emp.number.
        FileImportConfigBo config = configs.getConfigBoById(9001L);
        // FilesStore path "upload/map.xlsx" resolves to the file sheet() wrote at
        // files/upload/map.xlsx under home.
        try (InputStream sheet = FilesStore.open("upload/map.xlsx")) {
            // The parse result is a map; its row list sits under "fileImportExcelTempBeanList",
            // hence the unchecked cast.
            return (List<FileImportExcelTempBean>) FileImportUtils.getFileImportExcelTempInfoMap(sheet, config).get("fileImportExcelTempBeanList");
        }
    }

    private List<FileImportAttachmentInfo> attachments() {
        List<Map<String, Object>> panel = new ArrayList<>();
        List<FileImportAttachmentInfo> infos = new ArrayList<>();
        // The sheet and both zips, each with its upload url; the infos are built anew on every
        // call.
        for (String name : List.of("map.xlsx", "files.zip", "more.zip")) {
            panel.add(Map.of("name", name, "url", "upload/" + name));
            infos.add(new FileImportAttachmentInfo(name, "upload/" + name));
        }
        // start() calls this twice, so the panel of form hrcc_fileimporttaskop is filled only
        // while it is empty, keeping each upload listed once.
        if (AttachmentServiceHelper.getAttachments("hrcc_fileimporttaskop", 7001L, "attachmentpanelap", false).isEmpty()) {
            AttachmentServiceHelper.upload("hrcc_fileimporttaskop", 7001L, "attachmentpanelap", panel);
        }
        return infos;
    }

    private void assertBound() {
        // demo_emp holds two E005 records; the merge function keeps the first instead of letting
        // toMap throw on the duplicate key.
        Map<String, DynamicObject> employees = List.of(Store.load("demo_emp", null, null, null)).stream()
            .collect(Collectors.toMap(emp -> emp.getString("number"), emp -> emp, (one, other) -> one));
        assertTrue(FilesStore.exists(employees.get("E001").getString("photo")));
        // Dan's photo comes from more.zip via the numeric sheet cell "#1004" matched against the
        // text number.
        assertTrue(employees.get("1004").getString("photo").endsWith("/dan.png"));
        assertEquals(List.of("bob.pdf"), employees.get("E002").getDynamicObjectCollection("certs").stream()
            .map(row -> row.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList()), "single update replaces the old file");
        List<Map<String, Object>> panel = AttachmentServiceHelper.getAttachments("demo_emp", 5003L, "attachmentpanel", false);
        assertEquals(List.of("carol.txt"), panel.stream().map(att -> att.get("name")).collect(Collectors.toList()));
        // The panel entry's url must point at a stored file, not only at the record.
        assertTrue(FilesStore.exists((String) panel.get(0).get("url")));
    }

    private Map<String, FileImportSingleFilePreviewResultBo> preview(FileImportFileFieldInfoBo.FileInfo... files) {
        // Validates the given files against config 9001 and returns the per-file results keyed by
        // the service; callers look them up with result().
        return configs.validateFileNameByConfig(new FileImportPreviewResultBo(List.of(files), configs.getConfigBoById(9001L))).getValidateResultMap();
    }

    private static FileImportFileFieldInfoBo.FileInfo file(String scene, String key, String name, long size) {
        String composed = scene == null ? name : String.join("@___@", scene, key, "5", name);
        FileImportFileFieldInfoBo.FileInfo file = new FileImportFileFieldInfoBo.FileInfo("files.zip", name);
        file.setFileName(composed);
        file.setSourceFileName(name);
        file.setSize(size);
        return file;
    }

    private static FileImportSingleFilePreviewResultBo result(Map<String, FileImportSingleFilePreviewResultBo> results, String name) {
        // Takes the first result whose name ends with the given one, so names in one preview must
        // not be suffixes of each other; it throws if none matches.
        return results.values().stream().filter(r -> r.getFileName().endsWith(name)).findFirst().orElseThrow();
    }

    private static void assertFail(Map<String, FileImportSingleFilePreviewResultBo> results, String name, FileImportTipsEnum tip) {
        FileImportSingleFilePreviewResultBo result = result(results, name);
        // Tips are compared only up to their first "{", so filled-in placeholders don't affect the
        // match.
        String expected = tip.getInfo().split("\\{")[0];
        assertEquals("fail", result.getPreviewStatus(), name);
        assertTrue(result.getErrorMsgList().stream().anyMatch(msg -> msg.startsWith(expected)), name + ": " + result.getErrorMsgList());
    }

    private static DynamicObject task() {
        // Reloads task 7001 from the store on each call; a task read before a run or resume keeps
        // its old values, so callers fetch it again afterwards.
        return Store.loadByPks("hrcc_fileimporttask", null, new Object[]{7001L})[0];
    }

    private static List<String> column(DynamicObject task, String entry, String field) {
        return task.getDynamicObjectCollection(entry).stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    private Path upload(String name) throws Exception {
        // files/upload/<name> under home is where FilesStore finds "upload/<name>", the url
        // attachments() hands the task.
        Path file = home.resolve("files/upload/" + name);
        Files.createDirectories(file.getParent());
        return file;
    }

    /** Writes the import sheet map.xlsx with the given rows. */
    private void sheet(String[]... rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(upload("map.xlsx"))) {
            Sheet sheet = book.createSheet();
            // Row 0 holds the title "<config name>#<config number>", row 2 the column codes, and
            // data starts at row 4; rows 1 and 3 stay empty.
            sheet.createRow(0).createCell(0).setCellValue("Employee files#CFG01");
            Row codes = sheet.createRow(2);
            String[] header = {"CFG01.specialide", "zipname", "filename", "demo_emp.number"};
            for (int i = 0; i < header.length; i++) {
                codes.createCell(i).setCellValue(header[i]);
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(4 + r);
                for (int i = 0; i < 4; i++) {
                    // A leading "#" writes a numeric cell, e.g. "#1004" becomes 1004.0 and "#7"
                    // becomes 7.0, to check that the parser reads them back as text.
                    if (rows[r][i].startsWith("#")) {
                        row.createCell(i).setCellValue(Double.parseDouble(rows[r][i].substring(1)));
                    } else {
                        row.createCell(i).setCellValue(rows[r][i]);
                    }
                }
            }
            book.write(out);
        }
    }

    private void zip(String name, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(upload(name)))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Each entry's body names its zip and entry, so tests can tell same-named files
                // from different zips apart.
                out.write(("content of " + name + "/" + entry).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }
}
