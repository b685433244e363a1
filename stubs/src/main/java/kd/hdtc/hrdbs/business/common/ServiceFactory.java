/*
 * Stand-in for the HR base library's own service lookup. It serves the library's services by
 * interface; the one the business layer asks for is IBaseCommonDomainService, whose operations
 * run through the platform's OperationServiceHelper.executeOperate (the stand-in keeps no
 * transactions, so "no transaction" needs nothing more).
 */
package kd.hdtc.hrdbs.business.common;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;

public final class ServiceFactory {

    private static final IBaseCommonDomainService COMMON_DOMAIN_SERVICE = new CommonDomainService();

    private ServiceFactory() {
    }

    public static Object getService(Class<?> serviceType) {
        if (serviceType == IBaseCommonDomainService.class) {
            return COMMON_DOMAIN_SERVICE;
        }
        throw new IllegalArgumentException("no base-library service for " + serviceType.getName());
    }

    private static final class CommonDomainService implements IBaseCommonDomainService {

        @Override
        public OperationResult executeOperateNoTransaction(OperateOption option, String operationKey, String entityNumber,
                                                           List<DynamicObject> dataEntities) {
            DynamicObject[] objects = dataEntities == null ? new DynamicObject[0] : dataEntities.toArray(new DynamicObject[0]);
            return OperationServiceHelper.executeOperate(operationKey, entityNumber, objects,
                option == null ? OperateOption.create() : option);
        }
    }
}
