/*
 * Stand-in for the HR base library's factory of generic entity services: a service bound to the
 * entity number given, with every IBaseEntityService member.
 */
package kd.hdtc.hrdbs.business.entity;

public final class CommonEntityServiceFactory {

    private CommonEntityServiceFactory() {
    }

    public static IBaseEntityService getEntityService(Object entityNumber) {
        if (entityNumber == null || entityNumber.toString().isEmpty()) {
            throw new IllegalArgumentException("CommonEntityServiceFactory.getEntityService: no entity number");
        }
        return new BoundEntityService(entityNumber.toString());
    }

    private static final class BoundEntityService extends AbstractBaseEntityService {

        BoundEntityService(String entityNumber) {
            super(entityNumber);
        }
    }
}
