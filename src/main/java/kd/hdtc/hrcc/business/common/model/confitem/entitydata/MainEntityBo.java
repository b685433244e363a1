/*
 * Models the main entity of a configuration-item transfer and the bookkeeping derived from it.
 * setRowDataIdx matches the current page's ids to this entity's rows and gives each matched row a
 * one-based index. It also records a pkId-to-index entry for each row in the shared
 * mainBoIdVsIdxMap, which RelEntityBo.setRowDataIdx later reads, so the main entity must be
 * indexed first. analysisOtherBiz splits the non-blacklisted F7 target entities into HR
 * configuration items and system configuration items, appends them to the two number lists, and
 * marks the entity as a tree when an F7 points back to it.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;

public class MainEntityBo extends EntityBo {

    private static final Log LOG = LogFactory.getLog(MainEntityBo.class);

    private static final long serialVersionUID            = -3805373480933122450L;

    /**
     * Starts as an empty list, and setRelEntityBoList ignores null or empty input, so this field
     * is never null.
     */
    private List<RelEntityBo> relEntityBoList             = new ArrayList<>(10);

    /**
     * Filled by analysisOtherBiz through addAll; calling that method again appends the same
     * numbers a second time.
     */
    private List<String>      hrConfItemEntityNumList     = new ArrayList<>(10);

    private List<String>      sysConfItemEntityNumList    = new ArrayList<>(10);

    private List<SysConfItemBo> sysConfItemBoList         = new ArrayList<>(10);

    private Set<String>         confItemRelF7IsRelEntityNumSet   = new HashSet<>(16);

    /**
     * 源字段编号与关联实体编号的映射
     */
    private final Map<String, Set<String>> sourceFieldNumVsRelEntityNumMap = new HashMap<>(16);

    public MainEntityBo() {

    }

    public MainEntityBo(String entityNumber, String parentEntity, Boolean isNeedAllHis) {
        super(entityNumber, parentEntity, isNeedAllHis);
    }

    /**
     * 设置实体的行数据位置
     *
     * @param transferDataParamBoList 给定的传输数据对象列表
     */
    @Override
    public void setRowDataIdx(List<TransferDataParamBo> transferDataParamBoList) {
        //当前实体对应的数据对象列表
        List<RowDataBo> rowDataBoListHere = this.getRowDataBoList();

        // Only the first element is read, so an empty list throws IndexOutOfBoundsException.
        TransferDataParamBo transferDataParamBo = transferDataParamBoList.get(0);
        List<Object> dataPageIdList = transferDataParamBo.getFieldValueList();
        boolean isHisModCurEntity = getHisMod();

        // This map is shared through the transfer parameter, and RelEntityBo.setRowDataIdx reads
        // the indexes back from it by key.
        Map<Object, Integer> mainBoIdVsIdxMap = transferDataParamBo.getMainBoIdVsIdxMap();

        //给出更新数据行的索引
        for (int i = 0; i < dataPageIdList.size(); i++) {
            Object idValueObj = dataPageIdList.get(i);
            // A blank id is skipped, but its position still counts. For page ids [null, 7, 9], the
            // row with pkId 9 gets index 3.
            if (ObjectUtils.isEmpty(idValueObj)) {
                continue;
            }

            for (RowDataBo rowDataBo : rowDataBoListHere) {
                //如果实体是多历史版本，id是boId值，否则是主键id
                if (isHisModCurEntity && idValueObj.toString().equals(rowDataBo.getBoId().toString())) {
                    rowDataBo.setIndex(i + 1);
                }
                else if (idValueObj.toString().equals(rowDataBo.getPkId().toString())) {
                    rowDataBo.setIndex(i + 1);
                }

                // This runs for every row on every pass of the outer loop, so the last write wins.
                // The map ends up holding each row's index after the final page id, including rows
                // that never matched, which keep whatever index they already had. The key is the
                // pk's text, the form RelEntityBo.setRowDataIdx looks it up in.
                mainBoIdVsIdxMap.put(String.valueOf(rowDataBo.getPkId()), rowDataBo.getIndex());
            }
        }
    }

    /**
     * 分析主实体数据中涉及的其他字段，用于后续获取DB数据执行业务逻辑
     */
    @Override
    public void analysisOtherBiz(TransferDataParamBo transferDataParamBo) {
        Set<String> allRelBaseDataEntityNumSet = new HashSet<>(16);
        Map<String, String> relF7ProVsF7EntityNumMap = this.getRelF7ProVsF7EntityNumMap();
        // With no F7 properties, nothing is classified and no tree check is made; the number lists
        // keep their previous contents.
        if (CollectionUtils.isEmpty(relF7ProVsF7EntityNumMap)) {
            return;
        }

        LOG.info("ConfigItemDomainServiceImpl.getConfItemData,baseEntityFieldMap={}", relF7ProVsF7EntityNumMap);

        //在黑名单内的F7不要进行处理
        Set<String> baseEntityBlackList = transferDataParamBo.getBaseEntityBlackList();

        // Targets are collected into a set, so two F7 fields pointing at the same entity count
        // once.
        relF7ProVsF7EntityNumMap.values().forEach(entityNum -> {
            //去掉黑名单
            if (!baseEntityBlackList.contains(entityNum)) {
                allRelBaseDataEntityNumSet.add(entityNum);
            }
        });

        // 判断是系统配置项还是人事主数据的配置项
        Set<String> sysRelBaseDataEntityNumSet = new HashSet<>(allRelBaseDataEntityNumSet);
        // The copy is rewritten in place by the call and acts as a second result: it comes back
        // holding the system configuration items. The return value holds the HR ones.
        Set<String> hrAndSysConfItemEntityNumSet =
            getHrAndSysConfItemEntityNumSet(allRelBaseDataEntityNumSet, sysRelBaseDataEntityNumSet);

        sysConfItemEntityNumList.addAll(sysRelBaseDataEntityNumSet);
        hrConfItemEntityNumList.addAll(hrAndSysConfItemEntityNumSet);

        // 树形实体分析
        treeEntityAnalysis(transferDataParamBo, relF7ProVsF7EntityNumMap);
    }

    /**
     * Uses the unfiltered map, so blacklisted targets still count here. It compares against the
     * transfer parameter's entity number, not this object's, and every self-referencing field is
     * added as a parent field.
     */
    private void treeEntityAnalysis(TransferDataParamBo transferDataParamBo, Map<String, String> relF7ProVsF7EntityNumMap) {
        String entityNumber = transferDataParamBo.getEntityNumber();
        for (Map.Entry<String, String> relF7Entry : relF7ProVsF7EntityNumMap.entrySet()) {
            if (entityNumber.equals(relF7Entry.getValue())) {
                //包含自引用F7，这种一般是递归树实体，记录父字段
                this.getParentFieldSet().add(relF7Entry.getKey());
                this.setTreeEntity(true);
            }
        }
    }

    /**
     * 分别获取配置项和非配置项的实体编码信息
     */
    public Set<String> getHrAndSysConfItemEntityNumSet(  Set<String> allRelBaseDataEntityNumSet,  Set<String> sysRelBaseDataEntityNumSet) {
        // Besides returning the HR configuration items, this replaces the contents of
        // sysRelBaseDataEntityNumSet with the system configuration items.
        Set<String> hrRelBaseDataEntityNumSet = new HashSet<>(16);
        // On this early exit the system set is returned unchanged, and the HR result is empty.
        if (CollectionUtils.isEmpty(allRelBaseDataEntityNumSet) || sysRelBaseDataEntityNumSet == null) {
            return hrRelBaseDataEntityNumSet;
        }

        //直接查询所有已启用的配置项信息即可
        List<DynamicObject> confItemDynList = this.getEnableConfItemInfoByEntityNumbers("number,bizdatastate",
                allRelBaseDataEntityNumSet, "hrcc_configitems", "number");
        // The entity's own number is excluded from both results so a self-reference is never
        // treated as a configuration item.
        String confItemNumber = this.getEntityNumber();

        if (CollectionUtils.isNotEmpty(confItemDynList)) {
            //去除自引用作为了配置项之一
            hrRelBaseDataEntityNumSet.addAll(confItemDynList.stream().filter(dyn -> !confItemNumber.equals(dyn.getString("number"))).
                    map(dyn -> dyn.getString("number")).collect(Collectors.toSet()));
        }

        //关联字段中的页面实体，减去第一步得到的配置项，就是需要通过查找配置项表获取“页面实体”，查找出 页面列表中包含第二步的”页面实体“的系统配置项
        sysRelBaseDataEntityNumSet.addAll(allRelBaseDataEntityNumSet);
        // System candidates are all targets minus the HR items minus the entity itself. For
        // example, with targets {A,B,C}, self C, and A found as an HR item, the candidates are
        // {B}.
        sysRelBaseDataEntityNumSet.removeAll(hrRelBaseDataEntityNumSet);
        //特殊处理本单据作为关联实体
        sysRelBaseDataEntityNumSet.remove(confItemNumber);

        //系统配置项过滤数据，仅获取启用的数据
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(
            "ricc_configitems");
        // ENABLE_FILTER is inherited. Only candidate pages that have a matching record survive;
        // continuing the example, if B has one, the system set becomes {B}.
        List<DynamicObject> sysConfItemDynList = entityService.queryOriginalList("page.number", new QFilter[]{
                new QFilter("page.number", "in", sysRelBaseDataEntityNumSet), ENABLE_FILTER});

        //先选择有效的系统配置项
        Set<String> sysConfItemSet = sysConfItemDynList.stream().map(dyn -> dyn.getString("page.number")).collect(Collectors.toSet());
        //将过滤后的数据重新设置给系统配置项数据
        sysRelBaseDataEntityNumSet.clear();
        sysRelBaseDataEntityNumSet.addAll(sysConfItemSet);

        if (CollectionUtils.isNotEmpty(confItemDynList)) {
            // The HR items whose bizdatastate is not "1" are removed only now, after they have
            // already been subtracted from the system candidates. Such an item ends up in neither
            // list: if A had bizdatastate "0", HR becomes empty and A is not a system item either.
            Set<String> notAvailableConfItemSet = confItemDynList.stream().filter(dyn ->
                            //去除自引用单据
                            !confItemNumber.equals(dyn.getString("number")) &&
                            //业务数据状态不为1的配置项视为不可用
                            !"1".equals(dyn.getString("bizdatastate"))).
                    map(dyn -> dyn.getString("number")).collect(Collectors.toSet());

            //需要从实体中去除掉本次不需要使用配置数据的单据：不可用配置项单据
            hrRelBaseDataEntityNumSet.removeAll(notAvailableConfItemSet);
        }

        return hrRelBaseDataEntityNumSet;
    }

    public List<RelEntityBo> getRelEntityBoList() {
        return relEntityBoList;
    }

    public void setRelEntityBoList(List<RelEntityBo> relEntityBoList) {
        // Null or empty input is ignored, and the current list is kept.
        if (CollectionUtils.isNotEmpty(relEntityBoList)) {
            this.relEntityBoList = relEntityBoList;
        }
    }

    public List<String> getHrConfItemEntityNumList() {
        return hrConfItemEntityNumList;
    }

    public void setHrConfItemEntityNumList(List<String> hrConfItemEntityNumList) {
        this.hrConfItemEntityNumList = hrConfItemEntityNumList;
    }

    public List<String> getSysConfItemEntityNumList() {
        return sysConfItemEntityNumList;
    }

    public void setSysConfItemEntityNumList(List<String> sysConfItemEntityNumList) {
        this.sysConfItemEntityNumList = sysConfItemEntityNumList;
    }

    public List<SysConfItemBo> getSysConfItemBoList() {
        return sysConfItemBoList;
    }

    public void setSysConfItemBoList(List<SysConfItemBo> sysConfItemBoList) {
        this.sysConfItemBoList = sysConfItemBoList;
    }

    public Set<String> getConfItemRelF7IsRelEntityNumSet() {
        return confItemRelF7IsRelEntityNumSet;
    }

    public void setConfItemRelF7IsRelEntityNumSet(Set<String> confItemRelF7IsRelEntityNumSet) {
        this.confItemRelF7IsRelEntityNumSet = confItemRelF7IsRelEntityNumSet;
    }

    /**
     * There is no setter, so callers fill this map in place through the returned reference.
     */
    public Map<String, Set<String>> getSourceFieldNumVsRelEntityNumMap() {
        return sourceFieldNumVsRelEntityNumMap;
    }

}
