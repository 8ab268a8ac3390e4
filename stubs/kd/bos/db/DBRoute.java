// Stands in for the host platform: names a database; all routes reach the one in-memory H2 database.
package kd.bos.db;

public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
