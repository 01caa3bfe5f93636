/*
 * Runs each source/target pair in the order it was added. A pair queries the source route, keeps
 * the selected columns of each row by label, passes the rows through the optional hook, drops rows
 * whose key tuple is already in the target or repeated when diff keys are set, and batch-inserts
 * the rest. The builder holds two parallel lists; a pair's source and target share an index, and
 * no rows are kept between pairs.
 */
package kd.swc.hpdi.business.helper;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Copies rows read by SQL from a source route into a table of a target route, one job after the
 * other. In diff mode only rows whose key columns are not yet in the target are inserted.
 */
public class DataSyncHelper {

    private static final Log LOGGER = LogFactory.getLog(DataSyncHelper.class);

    /**
     * Parallel to targets: index i here pairs with index i there, and add is the only method that
     * appends to either, so both grow together.
     */
    private final List<SourceSetting> sources = new ArrayList<>(4);

    private final List<TargetSetting> targets = new ArrayList<>(4);

    private DataSyncHelper() {
    }

    public static DataSyncHelper build() {
        return new DataSyncHelper();
    }

    public DataSyncHelper add(SourceSetting source, TargetSetting target) {
        sources.add(source);
        targets.add(target);
        return this;
    }

    public void execute() {
        // Pairs run one after the other; an exception from one pair ends the loop, so later pairs
        // are not run.
        for (int i = 0; i < sources.size(); i++) {
            sync(sources.get(i), targets.get(i));
        }
    }

    private static void sync(SourceSetting source, TargetSetting target) {
        List<Map<String, Object>> rows = DB.query(source.route, source.sql, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            Map<String, Integer> labelIndex = new HashMap<>(16);
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                // Labels are lowercased so a selected field matches its column whatever the case,
                // e.g. "FID" finds label "fid"; if two labels lower to the same text, the later
                // column wins.
                labelIndex.put(meta.getColumnLabel(c).toLowerCase(Locale.ROOT), c);
            }
            List<Map<String, Object>> result = new ArrayList<>(16);
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(source.fields.size());
                for (String field : source.fields) {
                    Integer index = labelIndex.get(field.toLowerCase(Locale.ROOT));
                    // A selected field with no matching column gives null instead of an error.
                    row.put(field, index == null ? null : rs.getObject(index));
                }
                result.add(row);
            }
            return result;
        });
        // The hook is skipped when the source has no rows.
        if (rows == null || rows.isEmpty()) {
            LOGGER.info("DataSyncHelper: no source rows for table {}", target.table);
            return;
        }
        if (source.afterQuery != null) {
            // The hook may replace the list; a null or empty result is caught by the check below.
            rows = source.afterQuery.apply(rows);
        }
        if (target.diffKeys != null && !target.diffKeys.isEmpty()) {
            rows = diff(rows, target);
        }
        if (rows == null || rows.isEmpty()) {
            LOGGER.info("DataSyncHelper: nothing new for table {}", target.table);
            return;
        }
        List<Object[]> params = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[target.fields.size()];
            for (int i = 0; i < values.length; i++) {
                // Values are read by exact field name, so target field names must match the source
                // field names in spelling and case; a target field missing from the row inserts
                // null.
                values[i] = row.get(target.fields.get(i));
            }
            params.add(values);
        }
        // One marker per column, e.g. fields "a,b,c" give "INSERT INTO t(a,b,c) VALUES (?,?,?)".
        String marks = target.fields.stream().map(f -> "?").collect(Collectors.joining(","));
        String sql = String.format(Locale.ROOT, "INSERT INTO %s(%s) VALUES (%s)", target.table,
            String.join(",", target.fields), marks);
        DB.executeBatch(target.route, sql, params);
        LOGGER.info("DataSyncHelper: {} rows inserted into {}", params.size(), target.table);
    }

    /**
     * Keeps the rows whose key tuple is neither in the target table nor met earlier in the list.
     */
    private static List<Map<String, Object>> diff(List<Map<String, Object>> rows, TargetSetting target) {
        // Reads every key tuple of the target table; columns are read by position, so they follow
        // the order of diffKeys.
        String sql = String.format(Locale.ROOT, "SELECT %s FROM %s", String.join(",", target.diffKeys), target.table);
        Set<String> existKeys = DB.query(target.route, sql, rs -> {
            Set<String> keys = new HashSet<>(16);
            int count = target.diffKeys.size();
            while (rs.next()) {
                List<Object> values = new ArrayList<>(count);
                for (int c = 1; c <= count; c++) {
                    values.add(rs.getObject(c));
                }
                keys.add(tupleKey(values));
            }
            return keys;
        });
        // The set starts with the target's keys, so add returns false for a tuple already stored
        // or met earlier in this list; the first of several equal source rows is kept.
        Set<String> seen = existKeys == null ? new HashSet<>(16) : existKeys;
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            // A diff key that is not a source field reads null here and counts as "".
            List<Object> values = target.diffKeys.stream().map(row::get).collect(Collectors.toList());
            if (seen.add(tupleKey(values))) {
                result.add(row);
            }
        }
        return result;
    }

    private static String tupleKey(List<Object> values) {
        // Normalised values joined by "#", e.g. (10, " x ") gives "10#x".
        return values.stream().map(DataSyncHelper::normalise).collect(Collectors.joining("#"));
    }

    private static String normalise(Object value) {
        if (value == null) {
            // Null, empty and blank strings all give "" and so count as the same key value.
            return "";
        }
        if (value instanceof Number) {
            // Numbers are compared by value: Integer 10, Long 10 and BigDecimal 10.00 all give
            // "10" (10.00 strips to 1E+1, printed plainly as "10").
            BigDecimal decimal = new BigDecimal(value.toString()).stripTrailingZeros();
            return decimal.toPlainString();
        }
        return value.toString().trim();
    }

    private static List<String> splitFields(String csv) {
        // Blank parts are dropped, e.g. "a, b,,c" gives [a, b, c].
        return Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty())
            .collect(Collectors.toList());
    }

    /**
     * Where the rows come from: a route, the SQL, the columns to read and a hook run on the rows.
     */
    public static class SourceSetting {

        private final DBRoute route;

        /**
         * Empty until selectFields is called, so rows then carry no columns.
         */
        private List<String> fields = new ArrayList<>(4);

        private String sql;

        private Function<List<Map<String, Object>>, List<Map<String, Object>>> afterQuery;

        public SourceSetting(DBRoute route) {
            this.route = route;
        }

        public SourceSetting selectFields(String csv) {
            this.fields = splitFields(csv);
            return this;
        }

        public SourceSetting querySQL(String sql) {
            this.sql = sql;
            return this;
        }

        public SourceSetting afterQuery(Function<List<Map<String, Object>>, List<Map<String, Object>>> afterQuery) {
            this.afterQuery = afterQuery;
            return this;
        }
    }

    /**
     * Where the rows go: a route, the table, the insert columns and the diff key columns.
     */
    public static class TargetSetting {

        private final DBRoute route;

        private List<String> fields = new ArrayList<>(4);

        private String table;

        /**
         * Null unless diffMode is called; null or empty keys turn the diff step off.
         */
        private List<String> diffKeys;

        public TargetSetting(DBRoute route) {
            this.route = route;
        }

        public TargetSetting insertFields(String csv) {
            this.fields = splitFields(csv);
            return this;
        }

        public TargetSetting fromTable(String table) {
            this.table = table;
            return this;
        }

        public TargetSetting diffMode(String keyCsv) {
            this.diffKeys = splitFields(keyCsv);
            return this;
        }
    }
}
