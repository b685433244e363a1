/*
 * Stand-in for the HR base library's common domain service: runs a platform operation (such as
 * "save", with its validations) on data objects of an entity without opening a transaction of its
 * own.
 */
package kd.hdtc.hrdbs.business.entity;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public interface IBaseCommonDomainService {

    OperationResult executeOperateNoTransaction(OperateOption option, String operationKey, String entityNumber,
                                                List<DynamicObject> dataEntities);
}
