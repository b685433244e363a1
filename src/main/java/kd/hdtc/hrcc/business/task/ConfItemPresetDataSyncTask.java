/*
 * Refreshes the system-preset configuration data as a scheduled task. It deletes a fixed set of
 * tree nodes and config items, along with every item not in valid state, then re-presets the HR
 * delivery tool cloud tree and its three built-in items. It then syncs all valid preset items and
 * rebuilds their batch pack schemes, one per cloud and one per cloud_app. The execute method runs
 * these steps in a fixed order, and each sync result goes through handleResult, which throws on a
 * reported failure so later steps do not run. Pack scheme ids come from the static NUM_ID_MAPPER,
 * and old schemes with those codes or ids are deleted before new ones are built. When
 * isRepeatExecution is "false", the task disables its own schedule after the run.
 */
package kd.hdtc.hrcc.business.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.serviceImpl.ScheduleManagerImpl;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemeEntryParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemePresetParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfItemParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfTreeParamBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfItemSyncService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfigItemDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ExternalProductAppPageUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 配置项系统预置的树和配置项数据迁移
 */
public class ConfItemPresetDataSyncTask extends AbstractTask {

    /**
     * Shared by all methods; entries are written under the ConfigItemDomainServiceImpl logger
     * category, not this task's class.
     */
    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    /**
     * Config item entity service, used to find item ids by bizdatastate and issyspreset and to
     * load item and group fields for pack schemes.
     */
    private IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);

    /**
     * Group entity service, read only by getConfigGroupInfo to build scheme names.
     */
    private IConfigGroupEntityService configGroupEntityService = ServiceFactory.getService(IConfigGroupEntityService.class);

    /**
     * Performs the tree, item and pack scheme syncs; every JSONObject it returns is read here
     * through the "success" and "msg" keys.
     */
    private IConfItemSyncService confItemSyncService = ServiceFactory.getService(IConfItemSyncService.class);

    /**
     * Key read from each sync result; the run counts as successful only when its value is the
     * exact string "true".
     */
    private final static String SUCCESS = "success";

    /**
     * Maps a scheme number to a fixed pack scheme id, so every run saves the same scheme under the
     * same id. Keys must match the cloud and cloud_app keys built in
     * getPackSchemePresetParamBoList; unlisted keys get a newly generated id.
     */
    private static final Map<String, Long> NUM_ID_MAPPER = new HashMap<>(38);

    static {
        // Keys are group longnumber segments joined by an underscore, e.g. "HR" for a cloud and
        // "HR_hspm" for one app under it.
        NUM_ID_MAPPER.put("HRMP_hrcs", 2096509960656566289L);
        NUM_ID_MAPPER.put("HR_hspm", 2096509960656566283L);
        NUM_ID_MAPPER.put("HRMP_brm", 2096509960656566286L);
        NUM_ID_MAPPER.put("WTC", 2096509960656566305L);
        NUM_ID_MAPPER.put("ODC_hjm", 2096509960656566293L);
        NUM_ID_MAPPER.put("WTC_wtp", 2096509960656566308L);
        NUM_ID_MAPPER.put("HDTC", 2096509960656566274L);
        NUM_ID_MAPPER.put("HR", 2096509960656566276L);
        NUM_ID_MAPPER.put("HRMP", 2096509960656566285L);
        NUM_ID_MAPPER.put("ODC", 2096509960656566292L);
        NUM_ID_MAPPER.put("WTC_wts", 2096509960656566309L);
        NUM_ID_MAPPER.put("HR_ham", 2096509960656566277L);
        NUM_ID_MAPPER.put("ESC_hssc", 2096509960656566273L);
        NUM_ID_MAPPER.put("ESC", 2096509960656566272L);
        NUM_ID_MAPPER.put("SIT_itc", 2096509960656566296L);
        NUM_ID_MAPPER.put("HRMP_hies_cs", 2096509960656566288L);
        NUM_ID_MAPPER.put("HR_hlcm", 2096509960656566279L);
        NUM_ID_MAPPER.put("ODC_homs", 2096509960656566294L);
        NUM_ID_MAPPER.put("SWC_hcdm", 2096509960656566299L);
        NUM_ID_MAPPER.put("HR_hom", 2096509960656566280L);
        NUM_ID_MAPPER.put("SWC_hsas", 2096509960656566301L);
        NUM_ID_MAPPER.put("SWC", 2096509960656566298L);
        NUM_ID_MAPPER.put("WTC_wtbd", 2096509960656566306L);
        NUM_ID_MAPPER.put("HR_htm", 2096509960656566284L);
        NUM_ID_MAPPER.put("HRMP_hbss", 2096509960656566287L);
        NUM_ID_MAPPER.put("HR_hpb", 2096509960656566281L);
        NUM_ID_MAPPER.put("SWC_hspp", 2096509960656566303L);
        NUM_ID_MAPPER.put("SWC_hpdi", 2096509960656566300L);
        NUM_ID_MAPPER.put("HR_hdm", 2096509960656566278L);
        NUM_ID_MAPPER.put("HRMP_hrss", 2096509960656566291L);
        NUM_ID_MAPPER.put("HRMP_hrptmc",2279149796151283713L);
        NUM_ID_MAPPER.put("HR_hpfs", 2096509960656566282L);
        NUM_ID_MAPPER.put("SWC_pcs", 2096509960656566304L);
        NUM_ID_MAPPER.put("HRMP_hric", 2096509960656566290L);
        NUM_ID_MAPPER.put("WTC_wtis", 2096509960656566307L);
        NUM_ID_MAPPER.put("HDTC_hrdi", 2096509960656566275L);
        NUM_ID_MAPPER.put("SWC_hsbs", 2096509960656566302L);
        NUM_ID_MAPPER.put("SIT_sitbs", 2096509960656566297L);
        NUM_ID_MAPPER.put("SIT", 2096509960656566295L);
        NUM_ID_MAPPER.put("SIHC", 2274848966434821121L);
        NUM_ID_MAPPER.put("SIHC_soecs", 2274846360102703105L);
        NUM_ID_MAPPER.put("SIHC_soebs", 2274847184920973313L);
        NUM_ID_MAPPER.put("SIHC_soecadm", 2274846707651121153L);
        NUM_ID_MAPPER.put("SIHC_soefam", 2274847658801827841L);
        NUM_ID_MAPPER.put("SIHC_soehrr", 2274848966434821122L);
        NUM_ID_MAPPER.put("SIHC_soeem", 2274849518833045505L);
    }

    /**
     * 定时任务方法执行
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Logs the raw parameter map and request language so a run can be traced from its log.
        LOG.info("ConfItemPresetDataSyncTask start,map={},getLang={}",map,requestContext.getLang());
        LOG.info("ConfItemPresetDataSyncTask,curUserId={},userName={}",requestContext.getCurrUserId(),requestContext.getUserName());
        // 取出重复执行的参数,默认重复执行
        Object isRepeatExecutionObj = map.get("isRepeatExecution");
        // Only the exact lowercase string "false" turns repetition off. For example, null gives
        // true, "false" gives false, and "FALSE" or "no" fall through to "true" and give true.
        boolean isRepeatExecution = Boolean.parseBoolean(isRepeatExecutionObj == null ? "true" : isRepeatExecutionObj.toString().equals("false") || isRepeatExecutionObj.toString().equals("true") ? isRepeatExecutionObj.toString() : "true");
        // 数据同步
        try {
            //下架配置项三级页面树数据
            offTheSysConfTree();
            //下架配置项数据
            offTheSysConfItem();
            //配置项基础配置项左树表,基础配置项单据页面,关联实体配置单据页面预置
            presetTreeAndConfItemData();
            //先查系统预置的配置项数据是否存在
            List<DynamicObject> idDynList = configItemEntityService
                .queryOriginalList("id", new QFilter[] {new QFilter("bizdatastate", "=", "1"),
                    new QFilter("issyspreset", "=", Boolean.TRUE)});
            // 如果为空,非重复执行时禁用定时任务后直接返回
            if(CollectionUtils.isEmpty(idDynList)) {
                // No valid preset items remain after cleanup, so the item sync and the pack scheme
                // rebuild are skipped; the schedule is disabled only for a non-repeat run.
                disableTask(isRepeatExecution);
                return;
            }
            // These ids limit both the item sync and the pack scheme entries to the valid preset
            // items that survived the deletes above.
            List<Long> pkIdList = idDynList.stream().map(dyn -> (Long)dyn.getLong("id")).collect(Collectors.toList());
            // 非空再进行同步
            JSONObject configTreeResult = confItemSyncService.syncConfigTree(null, true);
            JSONObject configItemResult = confItemSyncService.syncConfigItem(pkIdList, true);
            // Both results are checked together; if either is non-empty and not successful, a
            // KDBizException stops the run before any pack scheme is touched.
            handleResult(configTreeResult, configItemResult, "ConfItemPresetDataSyncTask end,configTreeResult={},configItemResult={}");
            //再迁移配置项打包方案数据
            JSONObject presetRiccConfItemResult =
                confItemSyncService.presetConfItemPackScheme(this.getPackSchemePresetParamBoList(pkIdList));
            // An empty result is treated as nothing to do; otherwise "success" must equal "true",
            // or the result's msg text is thrown.
            if(presetRiccConfItemResult.size() > 0 && !HRStringUtils.equals(presetRiccConfItemResult.getString(SUCCESS), "true")) {
                String treeMsg = presetRiccConfItemResult.getString("msg");
                String confItemResultMsg = presetRiccConfItemResult.getString("msg");
                throw new KDBizException(new ErrorCode("presetRiccConfItemPackScheme", 
                    treeMsg + "\r\n" + confItemResultMsg + ""), new Object[0]);
            }
        } catch (Exception exception) {
            // Rethrows unchanged, so any failure skips the disableTask call below and the schedule
            // stays enabled for the next run.
            throw exception;
        }

        // 非重复执行时禁用定时任务
        disableTask(isRepeatExecution);

    }
    
    /**
     * Runs before presetTreeAndConfItemData and the tree sync, so the listed nodes are gone from
     * the three-level tree page entity before the tree is rebuilt.
     */
    private void offTheSysConfTree() {
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(ExternalProductAppPageUtils.getConfItemThreePage());
        //需要删除的配置项树数据
        List<Long> delSysTreeIdList = ImmutableList.of(2281376531173550080L, 2281377236202499072L, 1966101344645291008L,
            1966102755307166720L,1966088670020639744L,1966652380502163456L,1966651185293171712L,1966103905938971648L,1830015538261308416L,
            1997796408412916736L,1997803059018782720L,2364041405321683968L,
            2007242579514737664L,2007242975331206144L,2293658690806375424L,2364041964975931392L,
            1938474420800595968L,1939193876250178560L,2007244633180193792L
        );
        // Deletes all listed ids in one call through the generic entity service for that page.
        entityService.delete(delSysTreeIdList.toArray(new Long[] {}));
    }

    /**
     * Collects one delete set from two sources: the fixed ids below, and every item whose
     * bizdatastate is not "1". All of them are removed before the preset items are queried in
     * execute.
     */
    private void offTheSysConfItem() {
        //需要下架的配置项id
        Set<Long> delSysConfItemIdSet = ImmutableSet.of(2023160316321602560L, 2282025431827858441L, 2282025431827858457L, 2282025431827858447L, 2003069856072633349L,
            2279184502540489763L, 2279184502540489764L, 1939117337676429323L, 2279184502540489771L, 2279184502540489768L,
            2281927156542063627L, 2281927156542063626L, 2282095699975971843L, 2282095699975971844L, 2282095699975971845L,
            1906679213252020224L, 1939117337676429321L, 1939117337676429322L, 1939117337676429321L, 1939117337676429322L,
            1906679213252020224L, 2281464445840437268L, 1830499938254068737L, 2282095699975971842L, 2279184502540489768L,
            2279184502540489771L, 1939117337676429323L, 2279184502540489824L, 2279184502540489825L, 2279184502540489826L,
            2279184502540489827L, 2281464445840437249L, 2292243977123962880L, 2282095699975971864L, 1966759075702243328L,
            2282025431827858447L, 2282025431827858457L, 2375430350622180352L, 2371329423699187714L,
            2295898075698452480L, 2295898075698452481L, 2295898075698452482L, 2281905954998043715L, 2281905954998043716L,
            2281905954998043723L, 2281905954998043724L, 2281905954998043725L, 2290017110954395651L, 2281905954998043719L, 
            2281905954998043720L, 2281905954998043721L, 2281905954998043722L, 2281905954998043726L, 2281905954998043717L, 
            2281905954998043718L, 2290017110954395648L, 2290017110954395649L, 2290017110954395650L, 2375430350622180352L,
            2282095699975971858L, 2375430350622180352L,1961611320906459141L,
            1961611320906459141L
        );
        // A set, so an id that is both in the fixed list and not valid is passed to delete only
        // once.
        Set<Long> delIdSet = new HashSet<>(16);
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(ExternalProductAppPageUtils.getConfItemPage());
        // ImmutableSet.of keeps one copy of each repeated literal, so the fixed ids are already
        // distinct here.
        delIdSet.addAll(delSysConfItemIdSet);
        //删除状态为非有效的数据
        List<DynamicObject> idDynList = configItemEntityService
            .queryOriginalList("id", new QFilter[] {new QFilter("bizdatastate", "!=", "1")});
        // With no non-valid items, only the fixed ids are deleted.
        if(CollectionUtils.isNotEmpty(idDynList)){
            delIdSet.addAll(idDynList.stream().map(dyn -> (Long)dyn.getLong("id")).collect(Collectors.toSet()));
        }
        //删除配置项数据
        entityService.delete(delIdSet.toArray(new Long[] {}));
    }

    /**
     * Has no effect for repeat runs; otherwise it turns off the schedule with the fixed id below,
     * so the task runs once.
     */
    private void disableTask(boolean isRepeatExecution) {
        // 禁用定时任务
        if(!isRepeatExecution) {
            // A new manager is created for each call; nothing is kept between runs.
            ScheduleManager scheduleManager = new ScheduleManagerImpl();
            scheduleManager.disableSchedule("3V2XOO4D5QB9");
        }
    }

    /**
     * 获取配置项打包方案参数
     */
    public List<PackSchemePresetParamBo> getPackSchemePresetParamBoList(List<Long> pkIdList) {
        // 1.查询配置项
        List<PackSchemePresetParamBo> packSchemePresetParamBoList = new ArrayList<>(10);
        // 只有二级分组及其以上的配置项
        QFilter filter = new QFilter("group.level", ">=", 2);
        // The enabled and valid-state filters are added to the group level filter, so only active
        // items in a group of level 2 or deeper are packed.
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("bizdatastate", "=", "1"));
        // With a null or empty id list, no id filter is added, and every matching preset item is
        // packed.
        if(CollectionUtils.isNotEmpty(pkIdList)) {
            filter.and(new QFilter("id", "in", pkIdList));
        }
        // Sorted by group.longnumber, so the LinkedHashMap below receives keys, and the schemes
        // come out, in longnumber order of each key's first item.
        List<DynamicObject> sysPreConfItemDynList =
            configItemEntityService.queryOriginalList(
                "group.id,group.longnumber,group.level,group.name,group.number,group.parent,confignumber,id,number",
                new QFilter[] {new QFilter("issyspreset", "=", "1"), filter}, "group.longnumber");
        // Returns before deleteExistPackScheme, so with no items the old schemes are left in
        // place.
        if(CollectionUtils.isEmpty(sysPreConfItemDynList)) {
            return packSchemePresetParamBoList;
        }
        // 2.按分组归类配置项
        Map<String, List<DynamicObject>> confItemDynGroupMap = new LinkedHashMap<>(16);
        // 获取配置组信息
        Map<String, String> groupInfoMap = getConfigGroupInfo();
        for (DynamicObject dyn : sysPreConfItemDynList) {
            String groupLongNumber = dyn.getString("group.longnumber");
            // For example, "HR.hspm.x" splits into ["HR","hspm","x"], giving cloud key "HR" and
            // app key "HR_hspm".
            String[] longNumberArr = groupLongNumber.split("\\.");//正则匹配用的.需要转义
            // A one-segment longnumber cannot form a cloud_app key, so that item is logged and
            // left out of every scheme.
            if(longNumberArr.length < 2) {
                LOG.error("配置项打包,分组longnumber格式异常,期望至少2段实际{}段,groupLongNumber:{}", longNumberArr.length,
                    groupLongNumber);
                continue;
            }
            // 2.1 按云归类
            String cloud = longNumberArr[0];
            // Each item is added to two lists, its cloud's and its app's, so it appears in two
            // schemes.
            confItemDynGroupMap.putIfAbsent(cloud, new ArrayList<DynamicObject>(10));
            confItemDynGroupMap.get(cloud).add(dyn);
            // 2.2 按云_应用归类
            String groupKey = longNumberArr[0] + "_" + longNumberArr[1];
            confItemDynGroupMap.putIfAbsent(groupKey, new ArrayList<DynamicObject>(10));
            confItemDynGroupMap.get(groupKey).add(dyn);
        }
        // 3.构造参数
        long[] entryIdArr = DB.genLongIds("hrcc_configitems", sysPreConfItemDynList.size() * 2);
        LOG.info("配置项打包,数目：{}", confItemDynGroupMap.size());
        // 删除已存在的打包方案
        deleteExistPackScheme(new ArrayList<>(NUM_ID_MAPPER.keySet()));
        String schemeNameSuffix = ResManager.loadKDString("批量打包方案", "ConfItemPresetDataSyncTask_0", "hdtc-hrcc-business",
            new Object[0]);
        String exprTran =
            ResManager.loadKDString("是否系统预置为否。", "ConfItemPresetDataSyncTask_1", "hdtc-hrcc-business", new Object[0]);
        // j runs across all groups, so no entry id is handed out twice within one run.
        int i = 0, j = 0;
        // 遍历分组
        for (Map.Entry<String, List<DynamicObject>> confItemEntry : confItemDynGroupMap.entrySet()) {
            List<DynamicObject> confItemDynList = confItemEntry.getValue();
            String cloudAndApp = confItemEntry.getKey();
            PackSchemePresetParamBo packSchemePresetParamBo = new PackSchemePresetParamBo();
            // A mapped key keeps its fixed id; any other key gets a new id on each run.
            packSchemePresetParamBo.setSchemeId(NUM_ID_MAPPER.containsKey(cloudAndApp) ? NUM_ID_MAPPER.get(cloudAndApp)
                : Long.valueOf(DB.genLongId("hrcc_configitems")));
            // 获取云或者应用的number
            packSchemePresetParamBo.setSchemeNumber(cloudAndApp);
            // The name comes from getConfigGroupInfo, whose keys are built the same way: a top
            // group's number, or parent number plus "_" plus child number.
            packSchemePresetParamBo.setSchemeName(groupInfoMap.get(cloudAndApp) + schemeNameSuffix);
            LOG.info("配置项打包,编码：{}，id:{},getSchemeName={}", cloudAndApp, NUM_ID_MAPPER.get(cloudAndApp),packSchemePresetParamBo.getSchemeName());
            // Entries are appended directly to the list held by the parameter object.
            List<PackSchemeEntryParamBo> schemeEntryParamBoList = packSchemePresetParamBo.getSchemeEntryParamBoList();
            for (DynamicObject confItemDyn : confItemDynList) {
                PackSchemeEntryParamBo packSchemeEntryParamBo = new PackSchemeEntryParamBo();
                packSchemeEntryParamBo.setSchemeEntryId(entryIdArr[j++]);
                packSchemeEntryParamBo.setSchemeItemId(confItemDyn.getLong("id"));
                packSchemeEntryParamBo.setItemNumber(confItemDyn.getString("number"));
                packSchemeEntryParamBo.setExprTran(exprTran);
                // Every entry carries the same condition on the issyspreset field, with exprTran
                // as its display text.
                packSchemeEntryParamBo.setCompareType("105");
                packSchemeEntryParamBo.setFieldName("issyspreset");
                schemeEntryParamBoList.add(packSchemeEntryParamBo);
            }
            packSchemePresetParamBoList.add(packSchemePresetParamBo);
        }
        return packSchemePresetParamBoList;
    }

    /**
     * Builds a name lookup over enabled preset groups. For example, group "hspm" under parent "HR"
     * is stored as "HR_hspm", and a group with no parent is stored under its own number.
     */
    private Map<String, String> getConfigGroupInfo() {
        DynamicObject[] groups =
            configGroupEntityService.query("number,name,parent", new QFilter[] {QFilterConstants.Q_ENABLE, QFilterConstants.Q_PRESET});
        Map<String, String> groupInfoMap = new HashMap<>(16);
        for (DynamicObject group : groups) {
            // Only the direct parent is used, so a group two levels down is keyed by its parent
            // and its own number, not by the full path.
            DynamicObject parent = group.getDynamicObject("parent");
            String groupKey = group.getString("number");
            if(parent != null) {
                groupKey = parent.getString("number") + "_" + groupKey;
            }
            groupInfoMap.put(groupKey, group.getString("name"));
        }
        return groupInfoMap;
    }

    /**
     * 预置HR配置中心的配置项树和配置项
     */
    public void presetTreeAndConfItemData() {
        // 4.1 系统树结构参数：
        List<PresetConfTreeParamBo> presetConfTreeParamBoList = new ArrayList<>(10);
        // 【HR交付工具云】根没有父节点
        presetConfTreeParamBoList
            .add(new PresetConfTreeParamBo(1830015537464390656L, ResManager.loadKDString("HR交付工具云",
                "ConfItemPresetDataSyncTask_2", "hdtc-hrcc-business", new Object[0]), "HDTC", "99", 
                0L));
        // 【HR交付工具云/HR配置中心】，父id为【HR交付工具云】的id
        presetConfTreeParamBoList.add(new PresetConfTreeParamBo(1866074162905400320L,
            ResManager.loadKDString("HR配置中心", "ConfItemPresetDataSyncTask_3", "hdtc-hrcc-business", new Object[0]),
            "hrcc", "99.01", 1830015537464390656L));

        // 4.2 系统项参数：
        List<PresetConfItemParamBo> presetConfItemParamBoList = new ArrayList<>(10);
        // 【基础配置项左树表】,路径:HR交付工具云/HR配置中心/基础配置项左树表
        presetConfItemParamBoList.add(new PresetConfItemParamBo(1863124934734127104L,
            ResManager.loadKDString("基础配置项左树表", "ConfItemPresetDataSyncTask_4", "hdtc-hrcc-business",
                new Object[0]),
            "hrcc_configtree", "99.01.001", "number", 1866074162905400320L, "hrcc"));
        // 【基础配置项】配置项
        presetConfItemParamBoList
            .add(new PresetConfItemParamBo(1863126238726475776L,
                ResManager.loadKDString("基础配置项", "ConfItemPresetDataSyncTask_5",
                    "hdtc-hrcc-business", new Object[0]),
                "hrcc_configitems", "99.01.002", "confignumber", 1866074162905400320L, "hrcc"));
        // 【关联实体配置】,路径:HR交付工具云/HR配置中心/关联实体配置
        presetConfItemParamBoList.add(new PresetConfItemParamBo(1863125442597232640L,
            ResManager.loadKDString("关联实体配置", "ConfItemPresetDataSyncTask_6", "hdtc-hrcc-business",
                new Object[0]),
            "hrcc_relentityconf", "99.01.003", "id", 1866074162905400320L, "hrcc"));
        // 4.3 同步预置的树和配置项
        JSONObject syncPresetConfigTreeResult = confItemSyncService.syncHDTCConfigTree(presetConfTreeParamBoList);
        // The tree is synced before the items, because all three items use the HR configuration
        // center node 1866074162905400320 as their parent, and their numbers extend its "99.01"
        // number.
        JSONObject syncPresetConfigItemResult = confItemSyncService.syncHDTCConfigItem(presetConfItemParamBoList);
        // Throws on a failed preset sync, so in execute the later item sync and pack scheme steps
        // never run.
        handleResult(syncPresetConfigTreeResult, syncPresetConfigItemResult,
            "syncPresetConfigTreeResult={},syncPresetConfigItemResult={}");
    }

    private void handleResult(JSONObject syncPresetConfigTreeResult, JSONObject syncPresetConfigItemResult,
        String logInfo) {
        // If both results are empty, nothing is checked and the run is logged as finished. An
        // empty result on its own counts as nothing to do.
        if(syncPresetConfigTreeResult.size() != 0 || syncPresetConfigItemResult.size() != 0) {
            LOG.info(logInfo, syncPresetConfigTreeResult.toJSONString(),
                syncPresetConfigItemResult.toJSONString());
            // Fails if either non-empty result lacks "success" equal to "true"; the exception text
            // joins the tree msg and the item msg with a line break.
            if((syncPresetConfigTreeResult.size() != 0
                && !HRStringUtils.equals(syncPresetConfigTreeResult.getString(SUCCESS), "true"))
                || (syncPresetConfigItemResult.size() != 0
                && !HRStringUtils.equals(syncPresetConfigItemResult.getString(SUCCESS), "true"))) {
                String treeMsg = syncPresetConfigTreeResult.getString("msg");
                String confItemResultMsg = syncPresetConfigItemResult.getString("msg");
                throw new KDBizException(new ErrorCode("ConfItemPresetDataSyncTaskSyncFail",
                    treeMsg + "\r\n" + confItemResultMsg + ""), new Object[0]);
            }
        } else {
            LOG.info("ConfItemPresetDataSyncTask.handleResult,all data sync finish!");
        }
    }

    /**
     * 删除存量打包方案数据
     */
    private void deleteExistPackScheme(List<String> schemeNumberArr) {
        // Entity service for the pack scheme page, where the schemes built in
        // getPackSchemePresetParamBoList are stored.
        IBaseEntityService entityService =
            CommonEntityServiceFactory.getEntityService(ExternalProductAppPageUtils.getPackSchemePage());
        // The number test and the id test are joined with OR, so a stored scheme is removed if
        // either its code or its id appears in NUM_ID_MAPPER.
        QFilter filter = new QFilter("number", "in", schemeNumberArr.toArray());
        filter.or("id", "in", NUM_ID_MAPPER.values().toArray());
        entityService
            .deleteByFilter(new QFilter[] {filter});
    }
}
