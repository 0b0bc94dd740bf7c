// Platform stand-in: SQL on one in-memory H2 database per route, made on first use from db/<route>.sql on the classpath.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    private static synchronized PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        String key = route.getRouteKey();
        Connection connection = CONNECTIONS.get(key);
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/" + key + ".sql'");
            CONNECTIONS.put(key, connection);
        }
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        try (PreparedStatement statement = prepare(route, sql.getSql(), sql.getParams()); ResultSet result = statement.executeQuery()) {
            ResultSetMetaData meta = result.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (result.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i), result.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement statement = prepare(route, sql, params)) {
            statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
