/*
 * Stand-in for the platform's database route: names the database a statement runs on. Every
 * route of the stand-in leads to the one embedded H2 database of the platform home.
 */
package kd.bos.db;

import java.util.Objects;

public final class DBRoute {

    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DBRoute && Objects.equals(routeKey, ((DBRoute) other).routeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeKey);
    }

    @Override
    public String toString() {
        return "DBRoute(" + routeKey + ")";
    }
}
