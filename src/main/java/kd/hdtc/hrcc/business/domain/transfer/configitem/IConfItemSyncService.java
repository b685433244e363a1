/*
 * Declares the operations that push config trees and config items to a platform app, and supplies
 * default methods that make those remote calls. Each default method picks the target app by
 * environment: "iptm" when ExternalProductTypeUtils.isXKEnvironment() is true, otherwise "ricc".
 * The call always goes to cloud "imsc" and object "configItemService". Every remote call funnels
 * through invokeSyncService, which runs HRMServiceHelper.invokeBizService inside its own
 * requires-new transaction. The save wrappers open a further requires-new transaction around that
 * call, and every wrapper rethrows failures as KDBizException.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemePresetParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfItemParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfTreeParamBo;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.ExternalProductTypeUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public interface IConfItemSyncService {
    /**
     * Interface fields are implicitly public static final, so this one logger is shared by every
     * default method and every implementer.
     */
    Log LOG = LogFactory.getLog(IConfItemSyncService.class);

    /**
     * 同步配置树数据
     *
     * @param selectedConfTreeId   选中配置树id
     * @param needSyncToRICCApps  是否需要同步三方应用
     * @return 同步结果
     */
    JSONObject syncConfigTree(Long selectedConfTreeId,boolean needSyncToRICCApps);

    /**
     * 批量同步预置配置项数据
     *
     * @param syncParamList 同步参数
     * @return 同步结果
     */
    JSONObject syncHDTCConfigItem(List<PresetConfItemParamBo> syncParamList);

    /**
     * 批量同步预置配置项分组数据
     *
     * @param syncParamList 同步参数
     * @return 同步结果
     */
    JSONObject syncHDTCConfigTree(List<PresetConfTreeParamBo> syncParamList);

    /**
     * 配置项开通并发布
     *
     * @param idList            配置项id集合
     * @param isReplacePreset   是否替换预置
     * @return 同步结果
     */
    JSONObject syncConfigItem(List<Long> idList, Boolean isReplacePreset);

    /**
     * 配置项打包
     *
     * @param packParam 打包参数
     * @return 打包结果
     */
    JSONObject presetConfItemPackScheme(List<PackSchemePresetParamBo> packParam);

    /**
     * 删除平台配置项
     *
     * @param syncIdList 配置项id集合
     * @return 同步结果
     */
    default JSONObject batchDelConfigItem(List<Long> syncIdList) {
        // Opens no transaction of its own and relies on the one in invokeSyncService; the
        // HDTCBizException thrown there is rewrapped here keeping only its message, so the full
        // stack trace reaches only the log.
        try {
            if (ExternalProductTypeUtils.isXKEnvironment()) {
                // The List is not an Object[], so Java passes it as the single vararg element: the
                // remote method receives arr = {syncIdList}, one list argument rather than spread
                // ids.
                return invokeSyncService("imsc", "iptm", "configItemService", "delConfigItems", syncIdList);
            } else {
                return invokeSyncService("imsc", "ricc", "configItemService", "delConfigItems", syncIdList);
            }
        } catch (Exception e) {
            LOG.error("删除平台配置项分组失败,", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 删除分组和配置树的中间表数据
     *
     * @param syncIdList 分组/子组
     * @return 同步结果
     */
    default JSONObject delSysConfigTrees(List<Long> syncIdList) {
        // Same routing and wrapping as batchDelConfigItem, but calls remote method
        // "delConfigTrees" with the group or sub-group ids.
        try {
            if (ExternalProductTypeUtils.isXKEnvironment()) {
                return invokeSyncService("imsc", "iptm", "configItemService", "delConfigTrees", syncIdList);
            } else {
                return invokeSyncService("imsc", "ricc", "configItemService", "delConfigTrees", syncIdList);
            }
        } catch (Exception e) {
            LOG.error("删除平台配置项分组失败,", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 同步.新元数据配置分组到配置分组数据
     *
     * @param syncParamList 同步的参数
     * @return 返回同步结果
     */
    default JSONObject invokeSyncTreeService(List<Map<String, Object>> syncParamList) {
        // 开启新事务
        TXHandle requiresNew = TX.requiresNew();
        // The nested invokeSyncService opens a second requires-new transaction, so this outer
        // handle only frames the call; a failure in either is marked for rollback before the
        // exception leaves.
        try {
            // 星空环境同步到iptm
            if (ExternalProductTypeUtils.isXKEnvironment()) {
                return invokeSyncService("imsc", "iptm", "configItemService", "saveConfigTree", syncParamList);
            } else {
                // 其他环境同步到ricc
                return invokeSyncService("imsc", "ricc", "configItemService", "saveConfigTree", syncParamList);
            }
        } catch (Exception e) {
            LOG.error("同步配置树数据到第三方应用,", e);
            // Marking rollback before rethrowing makes the close() in finally discard the
            // transaction instead of committing it.
            requiresNew.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            requiresNew.close();
        }
    }

    /**
     * 同步.新元数据配置项到配置项数据
     *
     * @param syncParamList 同步的参数
     * @return 返回同步结果
     */
    default JSONObject invokeSyncConfItemService(List<Map<String, Object>> syncParamList) {
        // 开启新事务
        TXHandle requiresNew = TX.requiresNew();
        // Mirrors invokeSyncTreeService, but targets remote method "saveConfigItem" and logs a
        // different text on failure.
        try {
            if (ExternalProductTypeUtils.isXKEnvironment()) {
                // 星空环境同步到iptm
                return invokeSyncService("imsc", "iptm", "configItemService", "saveConfigItem", syncParamList);
            } else {
                // 其他环境同步到ricc
                return invokeSyncService("imsc", "ricc", "configItemService", "saveConfigItem", syncParamList);
            }
        } catch (Exception e) {
            LOG.error("同步保存平台配置项失败,", e);
            requiresNew.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            requiresNew.close();
        }
    }

    /**
     * 调用统一同步入口
     *
     * @param cloudId notnull cloudId
     * @param appId   notnull appId
     * @param obj     notnull obj
     * @param method  notnull method
     * @param arr     调用参数
     * @return 操作结果
     */
    default JSONObject invokeSyncService(String cloudId, String appId, String obj, String method, Object... arr) {
        // On success this placeholder is replaced by the remote result; if the remote returns null
        // the cast yields null and null is returned.
        JSONObject res = new JSONObject();
        TXHandle requiresNewTx = TX.requiresNew();
        try {
            // The cast sits inside the try, so a non-JSONObject result raises ClassCastException
            // and takes the same rollback-and-throw path as a remote failure.
            res = (JSONObject) HRMServiceHelper.invokeBizService(cloudId, appId, obj, method, arr);
        } catch (Exception e) {
            LOG.error("sync ricc error(syncConfigItem):", e);
            if (e instanceof NullPointerException){
                res.put("msg", BizModeMsgEnum.UNKNOWN_ERROR.get());
            }else {
                res.put("msg", e.getMessage());
            }
            requiresNewTx.markRollback();
            // The thrown text comes from ThrowableUtils.toString(e) rather than e.getMessage(), so
            // callers that rewrap with getMessage() pass that full text on.
            throw new HDTCBizException(ThrowableUtils.toString(e));
        } finally {
            // Runs on both paths, so the handle is always closed, after markRollback when the call
            // failed.
            requiresNewTx.close();
        }
        return res;
    }
}
