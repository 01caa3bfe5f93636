/* Stand-in for the ERP platform (kd.bos): SQL on one H2 in-memory database per route, made from the class-path DDL db/<route>.sql on first use. */
package kd.bos.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.tools.RunScript;

public final class DB {

    /** The one id counter of the stand-in host (ORM ids come from here too). */
    private static final AtomicLong ID_COUNTER = new AtomicLong(1_000_000_000_000L);

    private static final Map<String, Boolean> INITIALISED = new ConcurrentHashMap<>();

    private DB() {
    }

    public static long[] genLongIds(String tableOrEntity, int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ID_COUNTER.incrementAndGet();
        }
        return ids;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Connection connection = connect(route);
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL query failed on route " + route + ": " + sql + ": " + e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection connection = connect(route);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    statement.setObject(i + 1, row[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL batch failed on route " + route + ": " + sql + ": " + e.getMessage(), e);
        }
    }

    private static Connection connect(DBRoute route) throws SQLException {
        String key = route.getRouteKey().toLowerCase();
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:route_" + key + ";DB_CLOSE_DELAY=-1", "sa", "");
        if (!INITIALISED.containsKey(key)) {
            synchronized (DB.class) {
                if (!INITIALISED.containsKey(key)) {
                    runDdl(connection, "db/" + key + ".sql");
                    INITIALISED.put(key, Boolean.TRUE);
                }
            }
        }
        return connection;
    }

    private static void runDdl(Connection connection, String resource) throws SQLException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader == null ? null : loader.getResourceAsStream(resource);
        if (in == null) {
            in = DB.class.getClassLoader().getResourceAsStream(resource);
        }
        if (in == null) {
            return;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            RunScript.execute(connection, reader);
        } catch (java.io.IOException e) {
            throw new SQLException("Cannot read " + resource, e);
        }
    }
}
