/* Stand-in for the kd.bos host platform: the route of a database; every route reaches the one H2 database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("base");
    public DBRoute(String routeKey) {
    }
}
