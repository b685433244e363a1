/*
 * Turns imported set-item rows, each holding group numbers and names for several levels, into
 * "hrcc_setitemgroup" records. executeOpValidate gathers every distinct group across all levels
 * and runs a validate-only save, returning error messages keyed by group number. saveGroupData
 * builds the groups level by level, with each level finding its parents among the previous level's
 * groups and linking every input row to its group. It then gives new groups sort indexes and saves
 * one level at a time. Existing groups are found by number in the database and reused instead of
 * being created again.
 */
package kd.hdtc.hrcc.business.domain.setcenter.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.setcenter.ISetItemToolDomainService;
import kd.hdtc.hrcc.business.domain.setcenter.entity.ISetItemGroupEntityService;
import kd.hdtc.hrcc.common.constants.SetItemToolConstants;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *
 * @description :  集合平台工具域服务
 */
public class SetItemToolDomainServiceImpl implements ISetItemToolDomainService {

    /**
     * Looked up once when the instance is built and shared by every method that loads groups.
     */
    private final ISetItemGroupEntityService iSetItemGroupEntityService = ServiceFactory
            .getService(ISetItemGroupEntityService.class);

    @Override
    public Map<String, String> executeOpValidate(DynamicObject[] setItemToolDynArr) {
        // Existing groups are looked up first so that groups already stored are checked as updates
        // instead of as new records.
        Map<String, DynamicObject> dbGroupMap = getDbGroupDataMap(setItemToolDynArr);
        List<DynamicObject> groupDynList = assembleGroupDynList(setItemToolDynArr, dbGroupMap);
        // The true flag means nothing is stored; the save operation only runs its validations.
        OperationResult operationResult = callSetItemGroupOp(groupDynList.toArray(new DynamicObject[0]), true);
        List<IOperateInfo> operateInfoList = operationResult.getAllErrorOrValidateInfo();

        Map<String, String> numberAndErrorMsgMap = Maps.newHashMapWithExpectedSize(operateInfoList.size());
        if (operateInfoList.size() <= 0) {
            return numberAndErrorMsgMap;
        }
        // Bill numbers are keyed by primary key, and error infos give their key through
        // getPkValue, so each message is traced back to a group number. If several messages share
        // a number, the last one put wins.
        Map<Object, String> idAndNumberMap = operationResult.getBillNos();
        operateInfoList.stream().forEach(operateInfo -> {
            String number = idAndNumberMap.get(operateInfo.getPkValue());
            numberAndErrorMsgMap.put(number, operateInfo.getMessage());
        });

        return numberAndErrorMsgMap;
    }

    @Override
    public void saveGroupData(DynamicObject[] setItemToolDynArray) {
        Map<String, DynamicObject> parentGroupMap = Maps.newHashMapWithExpectedSize(0);
        // Holds only the groups named in the input rows; it decides reuse versus creation in the
        // level builders.
        Map<String, DynamicObject> dbGroupMap = getDbGroupDataMap(setItemToolDynArray);
        // Only enabled groups take part, both as sibling lists and in the number lookup used to
        // find a parent's index.
        QFilter[] qFilters = new QFilter("enable", "=", "1").toArray();
        DynamicObject[] allDbGroupArr = iSetItemGroupEntityService.loadDynamicObjectArray(qFilters);
        Map<String, List<DynamicObject>> dbNotRootGroupParentMap = Maps.newHashMapWithExpectedSize(allDbGroupArr.length);
        Map<String, DynamicObject> groupNumberMap = Maps.newHashMapWithExpectedSize(allDbGroupArr.length);
        //数据库非根节点按父节点分组
        for (DynamicObject groupDy : allDbGroupArr) {
            // A parent id of 0 marks a root group, and roots are kept out of the parent-grouped
            // map. Every enabled group still goes into groupNumberMap.
            if (groupDy.getLong("parent.id") != 0L) {
                dbNotRootGroupParentMap.compute(groupDy.getString("parent.number"), (key, lst) -> {
                    if (lst == null) {
                        lst = Lists.newArrayList();
                    }
                    lst.add(groupDy);
                    return lst;
                });
            }
            groupNumberMap.put(groupDy.getString("number"), groupDy);
        }
        Map<Integer, List<DynamicObject>> groupLevelMap = Maps.newLinkedHashMap();
        // The levels must run in levelMap's key order, because each non-root level looks up
        // parents in parentGroupMap, which holds only the groups built at the previous step.
        for (int level : SetItemToolConstants.levelMap.keySet()) {
            // 1.组装一级组对象
            // 2.组装二级级组对象
            // 3.组装三级级组对象
            // 4.组装四级级组对象
            List<DynamicObject> groupList = getGroupDynList(setItemToolDynArray, parentGroupMap, level, dbGroupMap);
            // Keeps the first object for any repeated number so each group is saved once per
            // level.
            Map<String, DynamicObject> groupMap = groupList.stream()
                    .collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn, (k1, k2) -> k1));
            groupLevelMap.put(level, Lists.newArrayList(groupMap.values()));
            // Replaces the parent lookup with the groups of this level only, so level n+1 can see
            // level n and nothing older.
            parentGroupMap = groupMap;
        }

        // groupLevelMap keeps insertion order, so a parent level gets its indexes and is saved
        // before its children. groupNumberMap is shared across these calls, which lets a child
        // level read the index just given to its parent.
        groupLevelMap.forEach((level, groupList) -> {
            setGroupIndex(groupList, dbNotRootGroupParentMap, groupNumberMap);
            // 5.按层级保存组对象
            callSetItemGroupOp(groupList.toArray(new DynamicObject[0]), false);
        });

    }

    /**
     * Gives every group in the list whose index is still 0 a new index; groups with a nonzero
     * index keep it. The first unindexed group under each parent works out a starting value, and
     * each later one under that parent takes the previous value plus 1. The starting value is one past the
     * highest index among the enabled siblings under that parent. With no siblings it
     * is parent index × 100 + 1, so a parent at 3 yields 301, then 302. For a root it is one past
     * the largest index in groupMap.
     */
    private void setGroupIndex(List<DynamicObject> groupList, Map<String, List<DynamicObject>> dbNotRootGroupParentMap, Map<String, DynamicObject> groupMap) {
        //排序位置
        int step = 1;
        //排序上次最大值
        int maxIndex = 0;
        Map<String, Integer> lastIndexMap = Maps.newHashMap();
        for (DynamicObject dyn : groupList) {
            // Registers each group by number before any index is worked out, so the map passed in
            // is changed and later levels can find these groups as parents.
            groupMap.put(dyn.getString("number"), dyn);
            if (dyn.getInt("index") != 0) {
                continue;
            }
            String parentKey = dyn.getLong("parent.id") != 0L ? dyn.getString("parent.number") : "";
            Integer lastIndex = lastIndexMap.get(parentKey);
            if (lastIndex == null) {
                if (dyn.getLong("parent.id") != 0L) {
                    String parentNumber = dyn.getString("parent.number");
                    DynamicObject dbRoot = groupMap.get(parentNumber);
                    List<DynamicObject> dbBrotherList = dbNotRootGroupParentMap.getOrDefault(parentNumber, Collections.emptyList());
                    DynamicObject brother = dbBrotherList.stream().max(Comparator.comparingInt(bro -> bro.getInt("index"))).orElse(null);
                    if (brother == null) {
                        // dbRoot comes from groupMap, so the parent must be either an enabled
                        // stored group or one registered by an earlier level's call.
                        maxIndex = dbRoot.getInt("index") * 100 + step;
                    } else {
                        maxIndex = brother.getInt("index") + step;
                    }
                } else {
                    DynamicObject brother = groupMap.values().stream().max(Comparator.comparingInt(bro -> bro.getInt("index"))).orElse(null);
                    maxIndex = brother == null ? step : brother.getInt("index") + step;
                    groupMap.put(dyn.getString("number"), dyn);
                }
            } else {
                maxIndex = lastIndex + step;
            }
            lastIndexMap.put(parentKey, maxIndex);
            dyn.set("index", maxIndex);
        }
    }

    // 1.组装一级组对象
    // 2.组装二级级组对象
    // 3.组装三级级组对象
    // 4.组装四级级组对象
    private List<DynamicObject> getGroupDynList(DynamicObject[] setItemToolDynArray,
                                                Map<String, DynamicObject> parentGroupMap, int level,
                                                Map<String, DynamicObject> dbGroupMap) {
        List<DynamicObject> groupList;
        // Level 1 reads fixed one-level fields and needs no parents; all other levels link to the
        // previous level's groups.
        if (level == 1) {
            // 获取一级组集合
            groupList = getRootGroupDynList(setItemToolDynArray, dbGroupMap);
        } else {
            // 获取非一级组集合
            groupList = getNotRootGroupDynList(setItemToolDynArray, level, parentGroupMap, dbGroupMap);
        }
        return groupList;
    }

    /**
     * 获取一级组集合
     *
     * @param dataEntities
     * @return
     */
    private List<DynamicObject> getRootGroupDynList(DynamicObject[] dataEntities, Map<String, DynamicObject> dbGroupMap) {
        // Root field names are written out here instead of coming from getNumberFieldCode, so they
        // do not depend on levelMap.
        String numberField = "onelevelgroupnumber";
        String nameField = "onelevelgroupname";
        List<DynamicObject> oneLevelGroupList = Lists.newArrayListWithExpectedSize(16);
        Set<String> numberSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dyn : dataEntities) {
            String oneLevelGroupNumber = dyn.getString(numberField);
            // numberSet makes rows that share a root number yield one group object, built from the
            // first such row.
            if (!numberSet.contains(oneLevelGroupNumber)) {
                DynamicObject oneLevelGroupDyn = dbGroupMap.get(oneLevelGroupNumber);
                if (oneLevelGroupDyn == null) {
                    // A root not found in the database gets a new object with a fresh id, so
                    // children built at the next level can reference it.
                    oneLevelGroupDyn = BusinessDataServiceHelper.newDynamicObject("hrcc_setitemgroup");
                    oneLevelGroupDyn.set("id", ORM.create().genLongId("hrcc_setitemgroup"));
                    oneLevelGroupDyn.set("number", dyn.getString(numberField));
                }
                // Name, enable flag, status and preset flag are set on reused stored groups as
                // well as new ones, so stored roots get the imported name.
                oneLevelGroupDyn.set("name", dyn.getString(nameField));
                oneLevelGroupDyn.set("enable", "1");
                oneLevelGroupDyn.set("status", "C");
                oneLevelGroupDyn.set("issyspreset", Boolean.TRUE);
                numberSet.add(dyn.getString(numberField));
                oneLevelGroupList.add(oneLevelGroupDyn);
            }
        }

        return oneLevelGroupList;
    }

    /**
     * 获取非一级组集合
     *
     * @param dataEntity      数据实体
     * @param level           级别
     * @param parentGroupMap  父级集合
     * @param dbGroupMap
     * @return
     */
    private List<DynamicObject> getNotRootGroupDynList(DynamicObject[] dataEntity, int level, Map<String, DynamicObject> parentGroupMap, Map<String, DynamicObject> dbGroupMap) {
        // 高级集合编号 eg：高级四级集合编号
        String numberField = getNumberFieldCode(level);
        // 高级集合名称
        String nameField = getNameFieldCode(level);

        // 高级集合父级编号
        String parentNumberField = getNumberFieldCode(level - 1);
        // 结果集
        List<DynamicObject> groupList = Lists.newArrayListWithExpectedSize(16);
        // Caches each group created or reused in this call. Only the first row naming a number
        // sets that group's name and parent; later rows are just linked to it.
        Map<String, DynamicObject> numberAndGroupDynMap = Maps.newHashMapWithExpectedSize(16);
        // 记录对象
        for (DynamicObject dyn : dataEntity) {
            // 高级集合编号
            String levelGroupNumber = dyn.getString(numberField);
            // 如果 高级集合编号 为空,则将父集合信息填充进去 并 跳过此次循环
            if (HRStringUtils.isEmpty(levelGroupNumber)) {
                // A row with no group at this level but a group at the level above is linked to
                // that parent group. After all levels, every row points at its deepest non-empty
                // group.
                if (HRStringUtils.isNotEmpty(dyn.getString(parentNumberField))) {
                    String parentLevelNumber = dyn.getString(parentNumberField);
                    dyn.set("group", parentGroupMap.get(parentLevelNumber));
                    dyn.set("group_id", parentGroupMap.get(parentLevelNumber).get("id"));
                }
            } else {
                DynamicObject levelGroupDyn = null;

                // 如果集合中包含key,说明 结果集中存在完整信息，直接获取填充即可
                if (numberAndGroupDynMap.containsKey(levelGroupNumber)) {
                    levelGroupDyn = numberAndGroupDynMap.get(levelGroupNumber);
                    dyn.set("group", levelGroupDyn);
                    dyn.set("group_id", levelGroupDyn.getLong("id"));

                    // 集合不包含 key，则去数据库中查找，如有，保存于集合中，无，直接新建设置基础信息保存于集合中
                } else {
                    // 先在数据库中查找
                    if (dbGroupMap.containsKey(levelGroupNumber)) {
                        levelGroupDyn = dbGroupMap.get(levelGroupNumber);
                        numberAndGroupDynMap.put(levelGroupNumber, levelGroupDyn);
                        groupList.add(levelGroupDyn);
                    } else {
                        // 数据库中不存在 创建 实体对象
                        levelGroupDyn = BusinessDataServiceHelper.newDynamicObject("hrcc_setitemgroup");
                        levelGroupDyn.set("id", ORM.create().genLongId("hrcc_setitemgroup"));
                        levelGroupDyn.set("number", dyn.getString(numberField));
                        numberAndGroupDynMap.put(levelGroupNumber, levelGroupDyn);
                        groupList.add(levelGroupDyn);
                    }
                    levelGroupDyn.set("name", dyn.getString(nameField));
                    levelGroupDyn.set("enable", "1");
                    levelGroupDyn.set("status", "C");
                    // The parent is resolved by the row's previous-level number from the map built
                    // by the previous level.
                    levelGroupDyn.set("parent", parentGroupMap.get(dyn.getString(parentNumberField)));
                    dyn.set("group", levelGroupDyn);
                    // The input row is changed in place, so the caller's array ends up carrying
                    // the group links.
                    dyn.set("group_id", levelGroupDyn.getLong("id"));
                }
            }
        }
        return groupList;
    }

    /**
     * 调用hrcc_setitemgroup保存操作
     *
     * @param groupDynArr       组实体动态数组
     * @param isOnlyValidate 是否仅校验
     */
    private OperationResult callSetItemGroupOp(DynamicObject[] groupDynArr, boolean isOnlyValidate) {
        OperateOption option = OperateOption.create();
        // Option values are passed as strings, so Boolean flags are turned into "true" text.
        option.setVariableValue("ishasright", "true");
        //skipCheckDataPermission表示是否跳过验证数据权限
        option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        // Without "onlyvalidate" the same call really saves, which is how saveGroupData stores
        // each level.
        if (isOnlyValidate) {
            option.setVariableValue("onlyvalidate", String.valueOf(true));
        }
        return OperationServiceHelper.executeOperate("save", "hrcc_setitemgroup", groupDynArr, option);
    }

    /**
     * 组装组实体对象集合
     *
     * @param setItemToolDynArr
     * @param dbGroupMap
     * @return
     */
    private List<DynamicObject> assembleGroupDynList(DynamicObject[] setItemToolDynArr, Map<String, DynamicObject> dbGroupMap) {
        // Gathers one group per distinct number across every level of every row, for the
        // validate-only pass. No parent links are set here.
        List<DynamicObject> groupDynList = Lists.newArrayListWithExpectedSize(16);
        Set<String> numberSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dyn : setItemToolDynArr) {
            for (int level : SetItemToolConstants.levelMap.keySet()) {
                String number = dyn.getString(getNumberFieldCode(level));
                String name = dyn.getString(getNameFieldCode(level));
                // A level is skipped unless both its number and its name are present.
                if (HRStringUtils.isEmpty(number) || HRStringUtils.isEmpty(name)) {
                    continue;
                }
                if (numberSet.contains(number)) {
                    continue;
                }

                DynamicObject groupDyn = dbGroupMap.get(number);
                if (groupDyn == null) {
                    groupDyn = BusinessDataServiceHelper.newDynamicObject("hrcc_setitemgroup");
                    groupDyn.set("id", ORM.create().genLongId("hrcc_setitemgroup"));
                }
                // Number and name are written even on stored groups, so validation sees the
                // imported values.
                groupDyn.set("number", number);
                groupDyn.set("name", name);
                groupDynList.add(groupDyn);
                numberSet.add(number);

            }
        }
        return groupDynList;
    }

    /**
     * 根据集合配置项查询组编码分组信息
     *
     * @param setItemToolDynArr 组数据实体集合
     * @return key:组编码 value:组数据实体
     */
    private Map<String, DynamicObject> getDbGroupDataMap(DynamicObject[] setItemToolDynArr) {
        // Collects the numbers from every level, so one query serves all levels.
        Set<String> numberSet = getGroupNumberSet(setItemToolDynArr);
        DynamicObject[] groupDynArr = iSetItemGroupEntityService.loadByNumberSet(numberSet);
        // If the load returns two groups with the same number, the first is kept and the
        // duplicate-key error from toMap is avoided.
        return Arrays.stream(groupDynArr).collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn, (x1, x2) -> x1));
    }

    /**
     * 获取组编码信息集合
     *
     * @param setItemToolDynArr 集合平台导入项目动态数组
     * @return 组编码信息集合
     */
    private Set<String> getGroupNumberSet(DynamicObject[] setItemToolDynArr) {
        // Empty numbers are left out, and a number repeated across rows or levels is kept once.
        Set<String> numberSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dyn : setItemToolDynArr) {
            for (int level : SetItemToolConstants.levelMap.keySet()) {
                String number = dyn.getString(getNumberFieldCode(level));
                if (HRStringUtils.isEmpty(number)) {
                    continue;
                }
                numberSet.add(number);
            }
        }
        return numberSet;
    }

    /**
     * 生成组实体编号字段编码
     *
     * @param level 层级
     * @return 对应层级的组实体编号字段编号
     */
    private String getNumberFieldCode(int level) {
        // Field code is the levelMap value for the level followed by "levelgroupnumber"; a level
        // missing from levelMap yields a code starting with "null".
        return SetItemToolConstants.levelMap.get(level) + "levelgroup" + "number";
    }

    /**
     * 生成组实体名称字段编码
     *
     * @param level 层级
     * @return 对应层级的组实体名称字段编号
     */
    private String getNameFieldCode(int level) {
        // Built the same way as the number field, ending in "levelgroupname" instead.
        return SetItemToolConstants.levelMap.get(level) + "levelgroup" + "name";
    }
}
