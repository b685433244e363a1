/*
 * Runs a one-off upgrade over configuration items whose bizdatastate is "1". First it sends the
 * system-preset items to the sync service to upgrade their compare-support data. Then it reads
 * each item's entity metadata to set its history and controlled-entity flags, and does the same
 * for the related-entity rows of the items that succeeded. Finally it disables the schedule with
 * the fixed id. Any step that throws stops the later steps, so the schedule stays enabled and the
 * task can run again.
 */
package kd.hdtc.hrcc.business.task.dataupgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfItemSyncService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 传输配置数项数据升级任务
 */
public class TransferDataUpgradeTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(TransferDataUpgradeTask.class);

    private IConfigItemEntityService configItemEntityService;

    private IConfigItemRelEntityService relEntityService;

    private IConfItemSyncService confItemSyncService;

    /**
     * configItemEntityService and confItemSyncService are obtained through getService, while the
     * relation service comes from createInstance.
     */
    public TransferDataUpgradeTask() {
        this.configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);
        this.relEntityService = ServiceFactory.createInstance(IConfigItemRelEntityService.class);
        this.confItemSyncService = ServiceFactory.getService(IConfItemSyncService.class);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("传输配置数项数据升级任务开始执行");
        // Both upgrade steps share this filter. The compare upgrade runs first, so if it fails, no
        // flags are written.
        QFilter filter = new QFilter("bizdatastate", "=", "1");
        this.upgradeCompareFieldData(filter);
        this.upgradeHisCtrFieldData(filter);
        // This line is reached only when both upgrades returned without throwing.
        ScheduleManager scheduleManager = new ScheduleManagerImpl();
        scheduleManager.disableSchedule("5LK0NFL4JGZ6");
    }

    private void upgradeHisCtrFieldData(QFilter filter) {
        DynamicObject[] confItemsDynArr = configItemEntityService.loadDynamicObjectArray(new QFilter[]{filter});
        if (ObjectUtils.isEmpty(confItemsDynArr)) {
            return;
        }
        // Only items whose metadata lookups succeeded are collected, so related rows are loaded
        // just for those items.
        Set<Long> configIdSet = new HashSet<>(16);
        Map<String, Exception> errEntityNumberMap = new HashMap<>(16);
        LOG.info("开始升级配置数项是否历史或是否受控数据");
        // 配置数项根据实体取出是否历史及是否受控，并设置相应数据
        for(DynamicObject dyn : confItemsDynArr) {
            String entityNumber = dyn.getString("number");
            try {
                dyn.set("ishismod", MetadataUtils.hisEntity(entityNumber));
                dyn.set("iscontrolentity", MetadataUtils.checkBaseDataCtrl(entityNumber));
            } catch (Exception e) {
                LOG.error("升级是否历史或是否受控接口报错，entityNumber=" + entityNumber, e);
                errEntityNumberMap.put(entityNumber, e);
                continue;
            }
            configIdSet.add(dyn.getLong("id"));
        }
        // 配置数项关联实体取出是否历史及是否受控，并设置相应数据
        DynamicObject[] relDynArr = relEntityService.loadDynamicObjectArray(
                new QFilter[]{new QFilter("configitem.id", "in", configIdSet)});
        if (!ObjectUtils.isEmpty(relDynArr)) {
            // These lookups have no try/catch. An exception here propagates before either save
            // below, so nothing from this method is persisted.
            for(DynamicObject relDyn : relDynArr) {
                String relEntityNumber = relDyn.getString("relentity.number");
                relDyn.set("ishismod", MetadataUtils.hisEntity(relEntityNumber));
                relDyn.set("iscontrolentity", MetadataUtils.checkBaseDataCtrl(relEntityNumber));
            }
            relEntityService.save(relDynArr);
        }
        // 一次性存储配置项变更
        configItemEntityService.save(confItemsDynArr);
        // The collected failures become one exception. Its code lists the failing entity numbers,
        // and its message joins each stack trace with CRLF.
        if (CollectionUtils.isNotEmpty(errEntityNumberMap)) {
            LOG.info("升级是否历史或是否受控接口报错信息.entityNumberSet={}",errEntityNumberMap.keySet());
            StringBuilder errSb = new StringBuilder();
            errEntityNumberMap.values().forEach(e -> {
                errSb.append(ThrowableUtils.toString(e)).append("\r\n");
            });
            LOG.error("syncConfigItem,is,error", errEntityNumberMap.values());
            throw new KDBizException(new ErrorCode(errEntityNumberMap.keySet() + ",entityNumber,is,exception.", errSb.toString()));
        }
    }

    private void upgradeCompareFieldData(QFilter filter) {
        QFilter sysPresetFilter = new QFilter("issyspreset", "=", Boolean.TRUE);
        // Only the id column is queried, and it is limited to system-preset items in the shared
        // state.
        List<DynamicObject> idDynList = configItemEntityService.queryOriginalList("id", new QFilter[]{filter, sysPresetFilter});
        List<Long> pkIdList = idDynList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(pkIdList)) {
            return;
        }
        JSONObject configItemResult = confItemSyncService.syncConfigItem(pkIdList, true);
        // Any result other than the string "true" in "success" is a failure, and the service's
        // "msg" is passed on in the exception.
        if (!HRStringUtils.equals(configItemResult.getString("success"), "true")) {
            String confItemResultMsg = configItemResult.getString("msg");
            throw new KDBizException(new ErrorCode("是否支持比对升级失败，原因：", confItemResultMsg));
        }
    }

}
