package kd.hdtc.hrcc.business.domain.transfer.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * <br>
 * 配置项分组树(hrcc_configtree) 基础服务层接口
 */
public interface IConfigGroupEntityService extends IBaseEntityService {

}
