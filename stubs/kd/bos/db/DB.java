/* Stand-in for the kd.bos host platform: SQL runs on the in-memory H2 database the data file seeds. */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.host.Store;

public class DB {
    /**
     * The route is ignored in this stub, and every query runs on the one H2 connection, unlike the
     * platform, where the route selects the database.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement statement = Store.current().connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.put(meta.getColumnLabel(i), resultSet.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
        return new DataSet(rows);
    }
}
