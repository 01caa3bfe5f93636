/* Stand-in for the ERP platform (kd.bos): the name of a database route. */
package kd.bos.db;

import java.io.Serializable;

public final class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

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
        return other instanceof DBRoute && routeKey.equals(((DBRoute) other).routeKey);
    }

    @Override
    public int hashCode() {
        return routeKey.hashCode();
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
