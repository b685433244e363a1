/*
 * Models an entity related to the main configuration item, whose rows are linked to main rows
 * through structLongId. handleStructLongId looks up each row's relation-field value in
 * filterValVsSourceIdMap to find the source row's structLongId, which starts with the main row id,
 * then prepends it to the row's structLongId.
 * setRowDataIdx later splits that prefix back off and copies the main row's index from
 * mainBoIdVsIdxMap. So the main entity's setRowDataIdx and this class's handleStructLongId must
 * both run before this class's setRowDataIdx.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.common.util.ObjectUtils;

public class RelEntityBo extends EntityBo {

    private static final Log LOG = LogFactory.getLog(RelEntityBo.class);

    private static final long serialVersionUID = 7309712507009277610L;

    /**
     * 关联字段原始字段对应的实体编号
     */
    private String confItemEntityNumber;

    public RelEntityBo() {

    }

    public RelEntityBo(String entityNumber, String parentEntity, Boolean isNeedAllHis) {
        super(entityNumber, parentEntity, isNeedAllHis);
    }

    /**
     * 本实体的信息中的structLongId以主实体关联字段值开头，
     * 其中包含了主实体的ID信息，主实体已经构建了数据的索引关系，用id作为统一遍历，可以得到相关的索引数据
     *
     * @param transferDataParamBoList 配置项传输实体BO数据
     */
    @Override
    public void setRowDataIdx(List<TransferDataParamBo> transferDataParamBoList) {
        //当前实体对应的数据对象列表
        List<RowDataBo> rowDataBoListHere = this.getRowDataBoList();

        // Only the first transfer parameter is used, and an empty list throws
        // IndexOutOfBoundsException.
        TransferDataParamBo transferDataParamBo = transferDataParamBoList.get(0);
        Map<Object, Integer> mainBoIdVsIdxMap = transferDataParamBo.getMainBoIdVsIdxMap();
        for (RowDataBo rowDataBo : rowDataBoListHere) {
            String structLongId = rowDataBo.getStructLongId();
            if (structLongId == null) {
                continue;
            }
            // Takes the text before the first '!', so "654!655" gives "654", and uses it as a
            // String key, the form MainEntityBo.setRowDataIdx stores the main rows' pks in.
            String confItemId = structLongId.split("!")[0];
            Integer confItemIdx = mainBoIdVsIdxMap.get(confItemId);
            rowDataBo.setIndex(confItemIdx);
        }
    }

    /**
     * 结构化效果：parentId!id,如：654!655
     */
    @Override
    public void handleStructLongId(List<TransferDataParamBo> transferDataParamBoList) {
        // The prefix is added to whatever structLongId each row holds after the parent class's
        // handling.
        super.handleStructLongId(transferDataParamBoList);

        TransferDataParamBo transferDataParamBo = transferDataParamBoList.get(0);
        Map<Object, Object> filterValVsSourceIdMap = transferDataParamBo.getFilterValVsSourceIdMap();
        String fieldKey = transferDataParamBo.getFieldKey();
        List<RowDataBo> rowDataBoListHere = this.getRowDataBoList();

        rowDataBoListHere.forEach(rowDataBo -> {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            // boId is used only in history mode, as a fallback lookup key.
            Object boId = null;
            if (this.getHisMod()) {
                boId = rowDataBo.getBoId();
            }

            String structLongId = null;
            for (FieldBo fieldBo : fieldBoList) {
                Object parentIdObj = getParentIdByRelFieldKey(fieldBo, fieldKey, filterValVsSourceIdMap, boId);
                // The first field named like the relation key that resolves to a parent id wins,
                // and the loop stops there.
                if (parentIdObj != null && fieldKey.equals(fieldBo.getFieldName())) {
                    structLongId = parentIdObj + "!" + rowDataBo.getStructLongId();
                    break;
                }
            }
            // When no field resolves, the row's structLongId is overwritten with null; the row's
            // identifiers are logged so it can be traced.
            if (structLongId == null) {
                LOG.info("handleStructLongId,getEntityNumber={},getConfItemEntityNum={},getPkId={}",
                        transferDataParamBo.getEntityNumber(), transferDataParamBo.getConfItemEntityNum(), rowDataBo.getPkId());
            }

            rowDataBo.setStructLongId(structLongId);
        });
    }

    private Object getParentIdByRelFieldKey(FieldBo fieldBo, String fieldKey, Map<Object, Object> filterValVsSourceIdMap, Object boId) {
        Object fieldValue = null;
        //关联字段同map中的取法不同
        if ((fieldKey.equals(fieldBo.getFieldName()) && EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldBo.getFieldType()))) {
            fieldValue = ConfItemUtils.getSingleF7IdVal(fieldBo.getFieldValue());
        }
        else if (fieldKey.equals(fieldBo.getFieldName())) {
            fieldValue = fieldBo.getFieldValue();
        }

        if (fieldValue == null) {
            return null;
        }

        Object parentIdObj = filterValVsSourceIdMap.get(fieldValue);
        //当前行要根据现有的值关联不上时才使用boId，否则很容易出现错误数据
        if (ObjectUtils.isEmpty(parentIdObj) && this.getHisMod()) {
            parentIdObj = filterValVsSourceIdMap.get(boId);
        }

        return parentIdObj;
    }

    public String getConfItemEntityNumber() {
        return confItemEntityNumber;
    }

    public void setConfItemEntityNumber(String confItemEntityNumber) {
        this.confItemEntityNumber = confItemEntityNumber;
    }

}
