/*
 * Tests the migration jobs of the file import against a home rebuilt for each test. That home
 * holds platform entities, users, three import configs, source-to-target field mappings, five
 * staged rows in hrcc_fileimportcachet and the source files under files/shr. The validation tests
 * call validMigrationDynList directly on loaded or in-memory rows. The migration and rollback
 * tests start the work through the task domain service or a generated job, and read results after
 * Host.settle(). Row dealstatus values seen here are "0" staged, "1" migrated, "4" failed and "5"
 * rolled back; tasks end with taskstatus "2".
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportTaskHandleUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportMigrationDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.service.IFileImportExecuteSubTaskEndSingleService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.sdk.hdtc.hrcc.fileimport.model.FileInfo;
import kd.sdk.hdtc.hrcc.fileimport.service.IFileMigrationService;
import standin.Host;
import standin.Store;
import standin.TestHome;

/**
 * The migration jobs of the file import (validate staged rows, migrate them into tasks, roll one
 * back) on an employee and a contract entity, each with an attachment panel fed from the s-HR source.
 */
class FileImportMigrationDomainServiceImplTest {

    /**
     * The entity definitions are written one after another and split in home() at every newline
     * that comes before a "{". demo_employee and demo_contract carry an attachment panel, while
     * demo_resume holds its picture field inside the eduentry entry.
     */
    private static final String PLATFORM = """
        {"number":"bos_attachment","name":"Panel file","modelType":"BaseFormModel","table":"T_BAS_ATTACHMENT","sqlTable":true,"pkColumn":"FID",
          "fields":[{"name":"fnumber","type":"text"},{"name":"ffileid","type":"text"},{"name":"finterid","type":"text"},{"name":"fbilltype","type":"text"},
          {"name":"fattachmentpanel","type":"text"}]}
        {"number":"bos_user","name":"User","modelType":"BaseFormModel","table":"t_sec_user","fields":[{"name":"number","type":"text"},{"name":"name","type":"text"}]}
        {"number":"bos_entityobject","name":"Entity","modelType":"BaseFormModel","table":"t_meta_entity","pkType":"string","fields":[{"name":"number","type":"text"}]}
        {"number":"demo_employee","name":"Employee","modelType":"BaseFormModel","table":"t_demo_employee","appId":"demo","attachmentPanels":["attachmentpanel"],
          "fields":[{"name":"number","type":"text"},{"name":"name","type":"text"}]}
        {"number":"demo_contract","name":"Contract","modelType":"BaseFormModel","table":"t_demo_contract","appId":"demo","attachmentPanels":["attachmentpanel"],
          "fields":[{"name":"number","type":"text"},{"name":"name","type":"text"}]}
        {"number":"demo_resume","name":"Resume","modelType":"BaseFormModel","table":"t_demo_resume","appId":"demo","fields":[{"name":"number","type":"text"},
          {"name":"eduentry","type":"entry","table":"t_demo_resume_edu","fields":[{"name":"school","type":"text"},{"name":"diploma","type":"picture"}]}]}
        """;

    /** The employee scene is keyed by the record id, the contract scene by the contract number. */
    private static final String CONFIGS = """
        [{"id":501,"number":"CFG_EMP","name":"Employee files","mainentity":"demo_employee","keyfields":"demo_employee.id","importsource":"2","enable":"1",
          "showfieldentryentity":[{"showcolnumber":"demo_employee.id"},{"showcolnumber":"demo_employee.number"}],
          "cfgentryentity":[{"id":511,"scenenumber":"EMPATT","scenename":"Employee files","specialide":"EMP","fieldtype":"3",
            "fieldnumber":"demo_employee.attachmentpanel","num":5,"size":10,"format":"pdf,docx","singleplugin":"%s"}]},
         {"id":502,"number":"CFG_CON","name":"Contract files","mainentity":"demo_contract","keyfields":"demo_contract.number","importsource":"2","enable":"1",
          "showfieldentryentity":[{"showcolnumber":"demo_contract.id"},{"showcolnumber":"demo_contract.number"}],
          "cfgentryentity":[{"id":512,"scenenumber":"CONATT","scenename":"Contract files","specialide":"CON","fieldtype":"3",
            "fieldnumber":"demo_contract.attachmentpanel","num":5,"size":10,"format":"pdf"}]},
         {"id":503,"number":"CFG_RES","name":"Diplomas","mainentity":"demo_resume","keyfields":"demo_resume.number,demo_resume.eduentry.school",
          "importsource":"2","enable":"1","showfieldentryentity":[{"showcolnumber":"demo_resume.id"},{"showcolnumber":"demo_resume.number"},{"showcolnumber":"demo_resume.eduentry.id"},{"showcolnumber":"demo_resume.eduentry.school"}],
          "cfgentryentity":[{"id":515,"scenenumber":"DIPLOMA","specialide":"ED","fieldtype":"1","fieldnumber":"demo_resume.eduentry.diploma","num":1,"size":1,"format":"png"}]}]
        """;

    /**
     * Each mapping joins a source entity and field to a target field. Mapping 303 leads to
     * demo_employee.photo, which no sub-scene configures, except where
     * everySubSceneOfTheSceneResolves adds sub-scene 513.
     */
    private static final String MAPPINGS = """
        [{"id":301,"srcentitynum":"shr_person","srcfieldnum":"attach","tarentitynum":"demo_employee","tarfieldnum":"demo_employee.attachmentpanel"},
         {"id":302,"srcentitynum":"shr_contract","srcfieldnum":"attach","tarentitynum":"demo_contract","tarfieldnum":"demo_contract.attachmentpanel"},
         {"id":303,"srcentitynum":"shr_person","srcfieldnum":"photo","tarentitynum":"demo_employee","tarfieldnum":"demo_employee.photo"},
         {"id":304,"srcentitynum":"shr_edu","srcfieldnum":"diploma","tarentitynum":"demo_resume","tarfieldnum":"demo_resume.eduentry.diploma"}]
        """;

    /** Staged rows: two employee files (one from an unknown uploader), two contract files, an employee file of a refused format. */
    private static final String ROWS = """
        [{"id":601,"dealstatus":"0","importsource":"2","srcentitynum":"shr_person","srcfieldnum":"attach","fileuid":"U601","filename":"resume.pdf",
          "fileurl":"shr/resume.pdf","filesuffix":"pdf","size":12,"srcuploadauthornum":"u001","bizdataid":9001},
         {"id":602,"dealstatus":"0","importsource":"2","srcentitynum":"shr_person","srcfieldnum":"attach","fileuid":"U602","filename":"diploma.pdf",
          "fileurl":"shr/diploma.pdf","filesuffix":"pdf","size":12,"srcuploadauthornum":"u999","bizdataid":9002},
         {"id":603,"dealstatus":"0","importsource":"2","srcentitynum":"shr_contract","srcfieldnum":"attach","fileuid":"U603","filename":"c001.pdf",
          "fileurl":"shr/c001.pdf","filesuffix":"pdf","size":12,"srcuploadauthornum":"u002","bizdataide":"{\\"number\\":\\"C001\\"}"},
         {"id":604,"dealstatus":"0","importsource":"2","srcentitynum":"shr_contract","srcfieldnum":"attach","fileuid":"U604","filename":"c002.pdf",
          "fileurl":"shr/c002.pdf","filesuffix":"pdf","size":12,"srcuploadauthornum":"u001","bizdataide":"{\\"number\\":\\"C002\\"}"},
         {"id":605,"dealstatus":"0","importsource":"2","srcentitynum":"shr_person","srcfieldnum":"attach","fileuid":"U605","filename":"notes.exe",
          "fileurl":"shr/notes.exe","filesuffix":"exe","size":12,"srcuploadauthornum":"u002","bizdataid":9002}]
        """;

    /**
     * The list is static because the product builds Notify by class name, not through this test;
     * home() clears it before each test.
     */
    private static final List<String> NOTIFIED = new ArrayList<>();

    /** A customer's post-plug-in of the employee sub-scene: notes the files it is handed. */
    public static class Notify implements IFileImportExecuteSubTaskEndSingleService {
        @Override
        public void executeEndTask(List<DynamicObject> subTasks, List<FileImportSubTaskResultBean> results) {
            // subTasks and results are paired by index, so both lists must have the same order and
            // length.
            for (int i = 0; i < subTasks.size(); i++) {
                NOTIFIED.add(subTasks.get(i).getString("filename") + "=" + results.get(i).getSuccess());
            }
        }
    }

    /** A source's carrier of files: copies each file it is handed into the attachment file service. */
    public static class Carrier implements IFileMigrationService {
        @Override
        public List<FileInfo> upload(List<FileInfo> files) {
            // Each fileId it is given is the source path, for example shr/resume.pdf, read from
            // the attachment file service. Each file goes back up under hrcc/migrated/<uid>.pdf
            // and comes back with the same uid, as IFileMigrationService requires.
            FileService service = FileServiceFactory.getAttachmentFileService();
            List<FileInfo> stored = new ArrayList<>();
            for (FileInfo file : files) {
                InputStream content = service.getInputStream(file.getFileId());
                String path = service.upload(new FileItem(file.getFileName(), "hrcc/migrated/" + file.getFileUid() + ".pdf", content));
                stored.add(new FileInfo(file.getFileName(), path, file.getFileUid(), file.getSize()));
            }
            return stored;
        }
    }

    private Path home;
    private TestHome testHome;
    /**
     * JUnit initialises these fields when it builds the test instance, before home() has set up
     * the data.
     */
    private final IFileImportMigrationDomainService migration = ServiceFactory.getService(IFileImportMigrationDomainService.class);
    private final IFileImportTaskDomainService tasks = ServiceFactory.getService(IFileImportTaskDomainService.class);
    private final IFileImportCacheTEntityService cache = ServiceFactory.getService(IFileImportCacheTEntityService.class);
    private final IFileImportTaskEntityService taskEntities = ServiceFactory.getService(IFileImportTaskEntityService.class);

    @BeforeEach
    void home(@TempDir Path dir) throws Exception {
        home = dir;
        testHome = TestHome.in(dir);
        // The lookahead keeps the "{" at the start of each piece, so each piece is a whole JSON
        // object.
        for (String entity : PLATFORM.strip().split("\n(?=\\{)")) {
            testHome.entity(entity);
        }
        // u999, the uploader of 602, is deliberately not a user.
        testHome.records("bos_user", "[{\"id\":1,\"number\":\"admin\"},{\"id\":1001,\"number\":\"u001\"},{\"id\":1002,\"number\":\"u002\"}]")
            .records("bos_entityobject", "[{\"id\":\"demo_employee\",\"number\":\"demo_employee\"},{\"id\":\"demo_contract\",\"number\":\"demo_contract\"},"
                + "{\"id\":\"demo_resume\",\"number\":\"demo_resume\"}]")
            .records("demo_resume", "[{\"id\":9201,\"number\":\"R001\",\"eduentry\":[{\"id\":9211,\"school\":\"PKU\"},{\"id\":9212,\"school\":\"MIT\"}]}]")
            .records("demo_employee", "[{\"id\":9001,\"number\":\"E001\"},{\"id\":9002,\"number\":\"E002\"}]")
            .records("demo_contract", "[{\"id\":9101,\"number\":\"C001\"},{\"id\":9102,\"number\":\"C002\"}]")
            .records("hrcc_fileimportgconf", "[{\"id\":401,\"importsource\":\"2\",\"isopfile\":false}]")
            .records("hrcc_fileimpenmaprel", MAPPINGS).records("hrcc_fileimportconfig", CONFIGS.formatted(Notify.class.getName()))
            .records("hrcc_fileimpsubcfg", "[{\"id\":511,\"config\":501,\"singleplugin\":\"" + Notify.class.getName() + "\"},{\"id\":512,\"config\":502}]")
            .records("hrcc_fileimportcachet", ROWS).open();
        NOTIFIED.clear();
        // Each file is written where a row's fileurl points (shr/<name>), with content the carrier
        // test reads back.
        for (String name : List.of("resume.pdf", "diploma.pdf", "c001.pdf", "c002.pdf", "notes.exe", "pku.png")) {
            Path file = dir.resolve("files/shr/" + name);
            Files.createDirectories(file.getParent());
            Files.write(file, ("content of " + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ F6 validate staged rows

    @Test
    void validatesStagedRowsOfTwoEntities() {
        List<DynamicObject> rows = rows(601L, 602L, 603L, 604L);
        Map<Long, FileImportMigrationValidResultBean> results = new HashMap<>();
        // Validation writes the resolved entity, scene, sub-scene, target field and uploader into
        // the row objects it is given, as well as into the results.
        migration.validMigrationDynList(rows, results);

        // Only 602 fails, because its uploader u999 is not a user.
        assertEquals(List.of(true, false, true, true), rows.stream().map(row -> results.get(row.getLong("id")).getSuccess()).collect(Collectors.toList()));
        assertEquals(FileImportTipsEnum.MIGRATION_IMPORT_UPLOAD_ERROR.getInfo(), results.get(602L).getMsg());
        DynamicObject employeeFile = rows.get(0);
        assertEquals("demo_employee", employeeFile.getString("fileentity.number"));
        assertEquals(501L, employeeFile.getLong("scececonf.id"));
        assertEquals(511L, employeeFile.getLong("subsceneconf.id"));
        assertEquals("demo_employee.attachmentpanel", employeeFile.getString("tarfieldnum"));
        assertEquals(1001L, employeeFile.getLong("uploadauthor.id"));
        // The contract row resolves to sub-scene 512, and its result carries u002's user id 1002.
        assertEquals(512L, rows.get(2).getLong("subsceneconf.id"));
        assertEquals(1002L, results.get(603L).getUploadAuthorId());
    }

    @Test
    void mappingConfigAndUploaderDecideEachRow() {
        // These rows exist only in memory and are never saved. shr_other has no mapping; photo is
        // mapped but no sub-scene of the employee scene configures demo_employee.photo.
        DynamicObject unmapped = staged(801, "shr_other", "u001", null);
        DynamicObject unconfigured = staged(802, "shr_person", "u001", null);
        unconfigured.set("srcfieldnum", "photo");
        Map<Long, FileImportMigrationValidResultBean> results = validate(staged(800, "shr_person", "u001", null), unmapped, unconfigured);
        assertTrue(results.get(800L).getSuccess());
        assertTrue(results.get(801L).getMsg().contains(FileImportTipsEnum.MIGRATION_IMPORT_ENTITYMAPREL_ERROR.getInfo()));
        assertEquals(FileImportTipsEnum.MIGRATION_IMPORT_ENTITY_NOT_CONF_ERROR.getInfo(), results.get(802L).getMsg());

        results = validate(staged(803, "shr_person", "nobody", null));
        // The message can hold more lines separated by CRLF; only its first line is checked.
        assertEquals(FileImportTipsEnum.MIGRATION_IMPORT_UPLOAD_ERROR.getInfo(), results.get(803L).getMsg().split("\r\n")[0]);
    }

    @Test
    void everySubSceneOfTheSceneResolves() {
        // This appends sub-scene 513, for demo_employee.photo, after sub-scene 511 in config 501's
        // JSON and reopens the home with it.
        testHome.records("hrcc_fileimportconfig", CONFIGS.replace("\"singleplugin\":\"%s\"}", "\"singleplugin\":\"%s\"},{\"id\":513,"
            + "\"scenenumber\":\"EMPPIC\",\"specialide\":\"PIC\",\"fieldtype\":\"1\",\"fieldnumber\":\"demo_employee.photo\",\"num\":1,\"size\":1,\"format\":\"jpg\"}")
            .formatted(Notify.class.getName())).open();
        DynamicObject photo = staged(802, "shr_person", "u001", null);
        photo.set("srcfieldnum", "photo");
        Map<Long, FileImportMigrationValidResultBean> results = validate(staged(800, "shr_person", "u001", null), photo);
        assertEquals(511L, results.get(800L).getSubSceneConf());
        // Each row resolves to its own sub-scene, not just the first one of the scene; the message
        // is printed if it does not.
        assertEquals(513L, results.get(802L).getSubSceneConf(), results.get(802L).getMsg());
    }

    @Test
    void keyFieldChecksJudgeEveryRow() {
        // The contract scene is keyed by number. The bizdataid 9001 that staged() always sets does
        // not count, so 702 and 703, which have no identifier, fail.
        Map<Long, FileImportMigrationValidResultBean> results = validate(staged(701, "shr_contract", "u001", "{\"number\":\"C001\"}"),
            staged(702, "shr_contract", "u001", null), staged(703, "shr_contract", "u001", null));
        assertTrue(results.get(701L).getSuccess());
        assertEquals(FileImportTipsEnum.MIGRATION_IMPORT_KEYFIELDS_EMPTY_ERROR.getInfo(), results.get(702L).getMsg());
        assertEquals(FileImportTipsEnum.MIGRATION_IMPORT_KEYFIELDS_EMPTY_ERROR.getInfo(), results.get(703L).getMsg());

        // the fields the rows of one entity supply together must be the scene's key fields
        results = validate(staged(711, "shr_contract", "u001", "{\"name\":\"A\"}"), staged(712, "shr_contract", "u001", "{\"name\":\"B\"}"));
        // Supplying name instead of number fails both rows, with a message that names the extra
        // field.
        assertTrue(results.values().stream().allMatch(result -> result.getMsg().contains("[demo_contract.name]")), results.toString());
        // 721's extra name turns the fields of the entity's rows into number plus name, so both
        // rows fail, even 722, whose own fields match the key.
        results = validate(staged(721, "shr_contract", "u001", "{\"number\":\"C001\",\"name\":\"A\"}"),
            staged(722, "shr_contract", "u001", "{\"number\":\"C002\"}"));
        assertTrue(results.values().stream().noneMatch(FileImportMigrationValidResultBean::getSuccess));
    }

    // ------------------------------------------------------------------ F7 migrate

    @Test
    void migratesValidRowsIntoOneTaskPerEntity() throws Exception {
        validateAndSave();
        // An empty id list means every pending row is migrated.
        tasks.migrationAllSourceFile(new ArrayList<>());
        Host.settle();

        // 602 keeps the failed status it got in validation. 605 passed validation but fails in
        // migration, because exe is not in the sub-scene's format list.
        assertEquals(List.of("1", "4", "1", "1", "4"), statuses(601L, 602L, 603L, 604L, 605L));
        assertTrue(row(605L).getString("errmsg").startsWith("文件格式不支持"), row(605L).getString("errmsg"));
        assertEquals(List.of("U601"), attached("demo_employee", 9001L));
        assertEquals(List.of(), attached("demo_employee", 9002L));
        assertEquals(List.of("U603"), attached("demo_contract", 9101L));
        assertEquals(List.of("U604"), attached("demo_contract", 9102L));
        DynamicObject contractTask = task(row(603L).getLong("maintaskid"));
        // The two contract rows share one main task, which finishes with both files among its
        // success entries.
        assertEquals(row(604L).getLong("maintaskid"), contractTask.getLong("id"), "one task per entity");
        assertEquals("2", contractTask.getString("taskstatus"));
        assertEquals(2, contractTask.getDynamicObjectCollection("successentryentity").size());
        // Each migrated row's reltask holds its own file task.
        assertEquals(row(603L).getLong("filetask.id"), row(603L).getDynamicObjectCollection("reltask").get(0).getLong("fbasedataid.id"));
        assertTrue(contractTask.getString("taskid").length() > 0);
        // Only resume.pdf reaches Notify; the failed notes.exe row of the same sub-scene is not
        // passed to it.
        assertEquals(List.of("resume.pdf=true"), NOTIFIED, "the sub-scene's post-plug-in runs on the migrated file");

        // After the first run no row is left to migrate, so a second run without ids is refused.
        HDTCBizException nothingLeft = assertThrows(HDTCBizException.class, () -> tasks.migrationAllSourceFile(new ArrayList<>()));
        assertEquals(FileImportTipsEnum.MIGRATION_NO_DATA_ERROR.getInfo(), nothingLeft.getMessage());
    }

    @Test
    void migratedFileOfAnEntryFieldIsBoundToItsEntryRow() throws Exception {
        // The resume scene is keyed by number and eduentry.school, so this row targets only the
        // PKU entry of R001.
        DynamicObject diploma = staged(606, "shr_edu", "u001", "{\"number\":\"R001\",\"eduentry.school\":\"PKU\"}");
        diploma.set("srcfieldnum", "diploma");
        diploma.set("filename", "pku.png");
        diploma.set("fileurl", "shr/pku.png");
        diploma.set("filesuffix", "png");
        diploma.set("size", 12L);
        diploma.set("dealstatus", "0");
        // Validation fills the row's scene and target field in memory, and save() then stores
        // them; the errmsg below explains a failure.
        validate(diploma);
        cache.save(diploma);
        tasks.migrationAllSourceFile(List.of(606L));
        Host.settle();

        assertEquals("1", row(606L).getString("dealstatus"), row(606L).getString("errmsg"));
        Map<Long, String> diplomas = Store.load("demo_resume", null, null, null)[0].getDynamicObjectCollection("eduentry").stream()
            .collect(Collectors.toMap(entry -> entry.getLong("id"), entry -> entry.getString("diploma")));
        // The picture goes only to entry 9211 (PKU); entry 9212 (MIT) keeps an empty value.
        assertTrue(diplomas.get(9211L).endsWith("/pku.png"), diplomas.toString());
        assertTrue(diplomas.get(9212L).isEmpty(), diplomas.toString());
    }

    @Test
    void opFileSourceHandsItsFilesToItsCarrier() throws Exception {
        // The global config is replaced and the home reopened, so that source's files go through
        // the Carrier.
        testHome.records("hrcc_fileimportgconf", "[{\"id\":401,\"importsource\":\"2\",\"isopfile\":true,\"handleclass\":\"" + Carrier.class.getName() + "\"}]").open();
        validateAndSave();
        tasks.migrationAllSourceFile(List.of(601L));
        Host.settle();

        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments("demo_employee", 9001L, "attachmentpanel", false);
        assertEquals(1, files.size());
        String url = (String) files.get(0).get("url");
        // The attachment's url is the path returned by Carrier.upload, not the source path.
        assertTrue(url.contains("hrcc/migrated/U601"), url);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            assertEquals("content of resume.pdf", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("1", row(601L).getString("dealstatus"));
    }

    // ------------------------------------------------------------------ F8 roll back

    @Test
    void rollsBackOneMigratedRowWhichThenMigratesAgain() throws Exception {
        validateAndSave();
        tasks.migrationAllSourceFile(new ArrayList<>());
        Host.settle();

        // the caller's part: a new main task id on the rows, the DELETE task built, both saved, its job started
        DynamicObject migrated = row(601L);
        DynamicObject importTask = task(migrated.getLong("maintaskid"));
        // Rows get a fresh main task id from DB.genGlobalLongIds before the delete task is built;
        // the task is based on config 501 and the original import task.
        FileImportCommonUtils.setMigrationDynMainTaskId(List.of(migrated), DB.genGlobalLongIds(1)[0]);
        DynamicObject deleteTask = migration.buildDelTaskDyn(ServiceFactory.getService(IFileImportConfigDomainService.class).getConfigBoById(501L),
            List.of(migrated), new Date(), importTask);
        taskEntities.save(deleteTask);
        cache.save(migrated);
        FileImportTaskHandleUtils.generateFileImportJob(deleteTask.getLong("id"));
        Host.settle();

        // Only 601 is rolled back; the contract rows of the same run keep their migrated status
        // and files.
        assertEquals(List.of("5", "1", "1"), statuses(601L, 603L, 604L));
        assertEquals(List.of(), attached("demo_employee", 9001L));
        assertEquals(List.of("U603"), attached("demo_contract", 9101L));
        DynamicObject done = task(deleteTask.getLong("id"));
        assertEquals("2", done.getString("tasktype"));
        assertEquals("2", done.getString("taskstatus"));
        assertEquals("1", done.getDynamicObjectCollection("successentryentity").get(0).getString("dealstatus"));
        assertEquals("1", task(importTask.getLong("id")).getString("tasktype"), "the import task is kept");

        // A rolled-back row ("5") counts as pending again, so a run without ids migrates it and
        // attaches U601 anew.
        tasks.migrationAllSourceFile(new ArrayList<>());
        Host.settle();
        assertEquals("1", row(601L).getString("dealstatus"));
        assertEquals(List.of("U601"), attached("demo_employee", 9001L));
    }

    @Test
    void rollbackStartRollsBackSucceededRowsOnly() throws Exception {
        validateAndSave();
        tasks.migrationAllSourceFile(new ArrayList<>());
        Host.settle();

        assertEquals(FileImportTipsEnum.MIGRATION_NO_DEL_DATA_ERROR.getInfo(),
            assertThrows(HDTCBizException.class, () -> tasks.rollbackMigrationSourceFile(new ArrayList<>())).getMessage());
        // If a selection contains a row that did not migrate, here 602, the whole call is refused
        // and the message names those files.
        assertEquals(MessageFormat.format(FileImportTipsEnum.MIGRATION_DELETE_DATA_SELECT_ERROR.getInfo(), List.of("diploma.pdf")),
            assertThrows(HDTCBizException.class, () -> tasks.rollbackMigrationSourceFile(List.of(601L, 602L))).getMessage());
        tasks.rollbackMigrationSourceFile(List.of(601L));
        Host.settle();
        assertEquals(List.of("5", "1"), statuses(601L, 603L));
        assertEquals(List.of(), attached("demo_employee", 9001L));
        // The row's maintaskid now points to the task of the rollback, not to the import.
        assertEquals("2", task(row(601L).getLong("maintaskid")).getString("taskstatus"));
    }

    // ------------------------------------------------------------------ fixture

    /** What the caller of the check does: validates the staged rows, then saves them, failures with their message. */
    private void validateAndSave() {
        // All five rows are saved, and the successful ones keep the fields that validation filled
        // in.
        List<DynamicObject> rows = rows(601L, 602L, 603L, 604L, 605L);
        Map<Long, FileImportMigrationValidResultBean> results = new HashMap<>();
        migration.validMigrationDynList(rows, results);
        for (DynamicObject row : rows) {
            if (!results.get(row.getLong("id")).getSuccess()) {
                row.set("dealstatus", "4");
                row.set("errmsg", results.get(row.getLong("id")).getMsg());
            }
        }
        cache.save(rows.toArray(new DynamicObject[0]));
    }

    private Map<Long, FileImportMigrationValidResultBean> validate(DynamicObject... rows) {
        Map<Long, FileImportMigrationValidResultBean> results = new HashMap<>();
        migration.validMigrationDynList(Arrays.asList(rows), results);
        return results;
    }

    /**
     * Each staged row gets the uid "U" plus its id and always the bizdataid 9001, but no file
     * name, url or size; tests add those where they need them.
     */
    private DynamicObject staged(long id, String sourceEntity, String uploader, String identifier) {
        DynamicObject row = cache.generateEmptyDynamicObject();
        row.set("id", id);
        row.set("importsource", "2");
        row.set("srcentitynum", sourceEntity);
        row.set("srcfieldnum", "attach");
        row.set("srcuploadauthornum", uploader);
        row.set("fileuid", "U" + id);
        row.set("bizdataid", 9001L);
        row.set("bizdataide", identifier);
        return row;
    }

    /**
     * Rows come back in the order asked; an id with no stored row gives a null entry.
     */
    private List<DynamicObject> rows(Long... ids) {
        Map<Long, DynamicObject> byId = Arrays.stream(cache.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))}))
            .collect(Collectors.toMap(row -> row.getLong("id"), row -> row));
        return Arrays.stream(ids).map(byId::get).collect(Collectors.toList());
    }

    private DynamicObject row(long id) {
        return rows(id).get(0);
    }

    private List<String> statuses(Long... ids) {
        return rows(ids).stream().map(row -> row.getString("dealstatus")).collect(Collectors.toList());
    }

    private DynamicObject task(long id) {
        // If no task has this id, the [0] index throws.
        return taskEntities.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", id)})[0];
    }

    /**
     * Returns the uid of each file in the record's attachment panel.
     */
    private static List<String> attached(String entity, long pk) {
        return AttachmentServiceHelper.getAttachments(entity, pk, "attachmentpanel", false).stream()
            .map(file -> (String) file.get("uid")).collect(Collectors.toList());
    }
}
