/*
 * Looks up records of the platform's business-object registry (bos_entityobject) by number. The
 * records are fully loaded, because callers put them as base-data values into multi-select rows.
 */
package kd.hdtc.hrcc.business.domain.common.entity.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <br>
 * 业务对象(bos_entityobject) 基础服务层实现
 */
public class BosEntityObjectEntityServiceImpl extends AbstractBaseEntityService implements IBosEntityObjectEntityService {

    public BosEntityObjectEntityServiceImpl() {
        super("bos_entityobject");
    }

    @Override
    public Map<String, DynamicObject> queryOneByNumberList(List<String> numberList) {
        // An empty number list gives an empty map without querying; numbers without a record are
        // simply absent, and a repeated number keeps the last record loaded.
        Map<String, DynamicObject> numberVsDynMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(numberList)) {
            return numberVsDynMap;
        }
        DynamicObject[] dynArr = loadDynamicObjectArray(new QFilter[]{new QFilter("number", "in", numberList)});
        if (dynArr == null) {
            return numberVsDynMap;
        }
        for (DynamicObject dyn : dynArr) {
            numberVsDynMap.put(dyn.getString("number"), dyn);
        }
        return numberVsDynMap;
    }

    @Override
    public DynamicObject queryOneByNumber(String number) {
        if (HRStringUtils.isEmpty(number)) {
            return null;
        }
        DynamicObject[] dynArr = loadDynamicObjectArray(new QFilter[]{new QFilter("number", "=", number)});
        return dynArr == null || dynArr.length == 0 ? null : dynArr[0];
    }
}
