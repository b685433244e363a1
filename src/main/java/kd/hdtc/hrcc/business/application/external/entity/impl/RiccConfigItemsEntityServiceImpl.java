/*
 * Reads the transfer platform's own config items (the page that ExternalProductAppPageUtils names
 * for the current environment) whose page is one of the given business entity pages. Each record
 * carries its page reference and its preset flag.
 */
package kd.hdtc.hrcc.business.application.external.entity.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.application.external.entity.IRiccConfigItemsEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ExternalProductAppPageUtils;

/**
 * <br>
 * 传输平台配置项 基础服务层实现
 */
public class RiccConfigItemsEntityServiceImpl extends AbstractBaseEntityService implements IRiccConfigItemsEntityService {

    private static final String SELECT_FIELDS = "id,number,enable,page,ispreset";

    public RiccConfigItemsEntityServiceImpl() {
        super(ExternalProductAppPageUtils.getConfItemPage());
    }

    @Override
    public DynamicObject[] queryByBizEntityIds(List<String> bizEntityIds) {
        // An empty id list returns an empty array without querying.
        if (CollectionUtils.isEmpty(bizEntityIds)) {
            return new DynamicObject[0];
        }
        return query(SELECT_FIELDS, new QFilter[]{new QFilter("page.id", "in", bizEntityIds)});
    }
}
