package kd.hdtc.hrcc.business.domain.transfer.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * <br>
 * 配置项关联实体配置(hrcc_relentityconf) 基础服务层接口
 */
public interface IConfigItemRelEntityService extends IBaseEntityService {

}
