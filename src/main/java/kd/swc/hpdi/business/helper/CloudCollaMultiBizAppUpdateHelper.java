/*
 * Backfills the tables that link collaboration tasks, data-fetch task centres and merge bills to
 * business applications, and fills two merge tables from merge-bill references, all in the hpdi
 * database. execute first builds a template-to-application map from the swc payroll template
 * table. It turns that map into a (rule id, rule class) to application table using four rule
 * tables, then scans each task's rule entries and inserts the application links not already
 * stored. It then copies the merge bills' task-centre and collaboration-task references into their
 * own tables through DataSyncHelper. Inserts run in chunks of at most BATCH_SIZE task/application
 * pairs, each checked against existing rows first.
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 云协同平台多业务应用升级帮助类
 *
 */
public class CloudCollaMultiBizAppUpdateHelper {

    /**
     * Bounds both the pairs gathered per chunk and the id block generated per insert. The two must
     * stay equal, since each insert indexes into a block of exactly this size.
     */
    private static final int BATCH_SIZE = 5000;

    /**
     * Holder class: the JVM initialises it, and so creates the single instance, on the first
     * getInstance call.
     */
    static class Load {
        private static final CloudCollaMultiBizAppUpdateHelper INSTANCE =
            new CloudCollaMultiBizAppUpdateHelper();
    }

    public static CloudCollaMultiBizAppUpdateHelper getInstance() {
        return CloudCollaMultiBizAppUpdateHelper.Load.INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private CloudCollaMultiBizAppUpdateHelper() {
    }

    /**
     * 执行多业务应用升级
     */
    public void execute() {
        // The two steps write different target tables and share no in-memory state.
        updateTaskCollaApp();
        updateVerifyTask();
    }

    /**
     * 更新合并任务去重表
     */
    private static void updateVerifyTask() {
        // Two source/target pairs are registered and run by one execute call. Each source selects
        // 0 as a placeholder key. Its afterQuery replaces that key with ids generated for the
        // target table, one per row in row order. Rows whose reference is 0 are excluded by the
        // WHERE clause.
        DataSyncHelper.build()
            .add(new DataSyncHelper.SourceSetting(DBRoute.of("hpdi"))
                .selectFields("fpkid, fid, fbasedataid")
                .querySQL("select 0 as fpkid,t.fid as fid,t.ftaskcenterid as fbasedataid "
                    + "from t_hpdi_summaryvbill t where ftaskcenterid  != 0")
                .afterQuery(maps -> {
                    long[] ids = DB.genLongIds("t_hpdi_vermultaskcenter", maps.size());
                    for (int i = 0; i < maps.size(); i++) {
                        maps.get(i).put("fpkid", ids[i]);
                    }
                    return maps;
                }),
                new DataSyncHelper.TargetSetting(DBRoute.of("hpdi"))
                    .insertFields("fpkid, fid, fbasedataid")
                    .fromTable("t_hpdi_vermultaskcenter")
                    .diffMode("fid, fbasedataid"))
            .add(new DataSyncHelper.SourceSetting(DBRoute.of("hpdi"))
                    .selectFields("fpkid, fid, fbasedataid")
                    .querySQL("select 0 as fpkid, t.fid as fid,t.fcollataskid as fbasedataid "
                        + "from t_hpdi_summaryvbill t where fcollataskid != 0")
                    .afterQuery(maps -> {
                        long[] ids = DB.genLongIds("t_hpdi_vermulcollatask", maps.size());
                        for (int i = 0; i < maps.size(); i++) {
                            maps.get(i).put("fpkid", ids[i]);
                        }
                        return maps;
                    }),
                new DataSyncHelper.TargetSetting(DBRoute.of("hpdi"))
                    .insertFields("fpkid, fid, fbasedataid")
                    .fromTable("t_hpdi_vermulcollatask")
                    .diffMode("fid, fbasedataid"))
            .execute();
    }

    private void updateTaskCollaApp() {
        // 1. 初始化薪资算薪方案模板和应用的关联关系
        Map<Long, String> tplAppMap = DB.query(DBRoute.of("swc"),
            "SELECT FID,FBIZAPPID FROM T_HSBS_PAYROLLACTGTPL", resultSet -> {
                Map<Long, String> result = new HashMap<>(16);
                while (resultSet.next()) {
                    long tplId = resultSet.getLong("FID");
                    String bizAppId = resultSet.getString("FBIZAPPID");
                    if (SWCStringUtils.isEmpty(bizAppId)) {
                        continue;
                    }
                    result.put(tplId, bizAppId);
                }
                return result;
            });

        // Rows are rule ids and columns are rule classes, so the same id under two classes stays
        // in two cells.
        Table<Long, String, String> tplShowTable = HashBasedTable.create();
        // 2. 初始化所有协同数据应用和规则的关联
        List<Map<String, String>> configList = ImmutableList.of(
            ImmutableMap.of("hpdi_collarulesal", "t_hpdi_collarulesal"),
            ImmutableMap.of("hpdi_collarulecdm", "t_hpdi_collarulecdm"),
            ImmutableMap.of("hpdi_collaruletax", "t_hpdi_collaruletax"),
            ImmutableMap.of("hpdi_collarulecsi", "t_hpdi_collarulecsi")
        );
        // 每个配置只有一项
        for (Map<String, String> config : configList) {
            Optional<Map.Entry<String, String>> configEntry = config.entrySet().stream().findAny();
            configEntry.ifPresent(item -> tplShowTable.putAll(queryCollaRule(item.getKey(), item.getValue(), tplAppMap)));
        }
        // 3. 更新协同数据任务和协同业务应用关联
        updateTaskApp(tplShowTable, "T_HPDI_COLLATASK", "T_HPDI_COLLATASKENT", "T_HPDI_COLLATASKAPP");
        // 4. 更新数据获取任务中心和协同业务应用关联
        updateTaskApp(tplShowTable, "T_HPDI_TASKCENTER", "T_HPDI_TASKCENTERENT", "T_HPDI_TASKCENTERAPP");

        // 5. 数据合并云协同数据任务和协同业务应用关联
        addVerifyApp(tplShowTable);
    }

    private void addVerifyApp(Table<Long, String, String> tplShowTable) {
        // The WHERE on ent.FID keeps only bills that have entry rows.
        DB.query(DBRoute.of("hpdi")
            ,
            "SELECT t.FID,ent.FCOLLARULEVCLASS,ent.FCOLLARULEVID FROM T_HPDI_SUMMARYVBILL t LEFT JOIN T_HPDI_SUMVBCRENT ent on t.FID = ent.FID WHERE ent.FID IS NOT NULL",
            resultSet -> {
                Map<Long, Set<String>> tempParam = new LinkedHashMap<>(16);
                int count = 0;
                while (resultSet.next()) {
                    long taskId = resultSet.getLong("FID");
                    String crClass = resultSet.getString("FCOLLARULEVCLASS");
                    long crId = resultSet.getLong("FCOLLARULEVID");
                    // A zero version id skips the row; unlike updateTaskApp, there is no fallback
                    // to FCOLLARULEID.
                    if (crId == 0) {
                        continue;
                    }
                    // A rule absent from tplShowTable, such as one whose template has no
                    // application, yields no application, and the row is skipped.
                    String bizApp = tplShowTable.get(crId, crClass);
                    if (SWCStringUtils.isEmpty(crClass) || SWCStringUtils.isEmpty(bizApp)) {
                        continue;
                    }
                    // The set drops repeat applications for a task, and the LinkedHashMap keeps
                    // tasks in first-seen order.
                    Set<String> tmpSet = tempParam.computeIfAbsent(taskId, item -> new HashSet<>(16));
                    tmpSet.add(bizApp);
                    // count counts the pairs added, not the tasks, so one flush never holds more
                    // than BATCH_SIZE pairs. This matches the id block size.
                    if (++count >= BATCH_SIZE) {
                        insertVerifyAppData(tempParam);
                        tempParam.clear();
                        count = 0;
                    }
                }
                // Flushes the remainder, and also runs when fewer than BATCH_SIZE pairs were seen.
                insertVerifyAppData(tempParam);
                return null;
            });

    }

    private void insertVerifyAppData(Map<Long, Set<String>> tempParam) {
        // An empty chunk, e.g. the final flush after an exact multiple of BATCH_SIZE, returns
        // before any query.
        if (CollectionUtils.isEmpty(tempParam)) {
            return;
        }
        // The IN list holds only the task ids of the current chunk, at most BATCH_SIZE of them.
        String idStr = tempParam.keySet().stream().map(String::valueOf).collect(Collectors.joining(","));
        String sql = String.format(Locale.ROOT, "SELECT t.FID,t.FBASEDATAID from T_HPDI_SUMVBILLAPP t WHERE t.FID IN (%s);", idStr);
        // Existing links become "task#application" strings, e.g. task 1001 with application "x"
        // gives "1001#x", which the loop below tests for membership.
        Set<String> queryKey = DB.query(DBRoute.of("hpdi"), sql, resultSet -> {
            Set<String> keySet = new HashSet<>(tempParam.size() * 2);
            while (resultSet.next()) {
                long fid = resultSet.getLong("FID");
                String baseDataId = resultSet.getString("FBASEDATAID");
                keySet.add(fid + "#" + baseDataId);
            }
            return keySet;
        });
        List<Object[]> param = new ArrayList<>(10);
        // A fixed block of BATCH_SIZE ids is taken. That is enough because a chunk never holds more
        // than BATCH_SIZE pairs.
        long[] ids = DB.genLongIds("T_HPDI_COLLATASKAPP", BATCH_SIZE);
        // Ids are taken in order only for pairs not yet stored, so part of the block may go
        // unused.
        AtomicInteger index = new AtomicInteger(0);
        tempParam.forEach((key, valueSet) -> {
            for (String value : valueSet) {
                if (queryKey.contains(key + "#" + value)) {
                    continue;
                }
                param.add(new Object[]{ids[index.getAndIncrement()], key, value});
            }
        });
        // If every pair already exists, no insert runs.
        if (CollectionUtils.isEmpty(param)) {
            return;
        }
        // 插入业务应用协同任务关联表
        DB.executeBatch(DBRoute.of("hpdi"), "INSERT INTO T_HPDI_SUMVBILLAPP(FPKID,FID,FBASEDATAID) VALUES (?,?,?)", param);
    }

    private void updateTaskApp(Table<Long, String, String> tplShowTable, String tableName, String entTableName, String appTableName) {
        // The left join keeps tasks without entries. Their class reads as null, and the empty
        // check below skips them.
        DB.query(DBRoute.of("hpdi")
            , String.format("SELECT t.FID,ent.FCOLLARULECLASS,ent.FCOLLARULEVID,ent.FCOLLARULEID "
                + "from %s t left join %s ent on t.FID = ent.FID;", tableName, entTableName)
            , resultSet -> {
                Map<Long, Set<String>> tempParam = new LinkedHashMap<>(16);
                int count = 0;
                while (resultSet.next()) {
                    long taskId = resultSet.getLong("FID");
                    String crClass = resultSet.getString("FCOLLARULECLASS");
                    long crId = resultSet.getLong("FCOLLARULEVID");
                    // A zero FCOLLARULEVID, including NULL from the left join that getLong reads
                    // as 0, falls back to FCOLLARULEID, so the lookup uses whichever id is set.
                    if (crId == 0) {
                        crId = resultSet.getLong("FCOLLARULEID");
                    }
                    String bizApp = tplShowTable.get(crId, crClass);
                    if (SWCStringUtils.isEmpty(crClass) || SWCStringUtils.isEmpty(bizApp)) {
                        continue;
                    }
                    Set<String> tmpSet = tempParam.computeIfAbsent(taskId, item -> new HashSet<>(16));
                    tmpSet.add(bizApp);
                    // Same chunking rule as in addVerifyApp: at most BATCH_SIZE pairs per insert.
                    if (++count >= BATCH_SIZE) {
                        insertData(tempParam, appTableName);
                        tempParam.clear();
                        count = 0;
                    }
                }
                // Flushes the last partial chunk; insertData returns at once when it is empty.
                insertData(tempParam, appTableName);
                return null;
            });
    }

    /**
     * Same steps as insertVerifyAppData, with the target table as a parameter. It reads the stored
     * pairs for the chunk's task ids, skips those pairs, and batch-inserts the rest with ids from
     * one generated block.
     */
    private void insertData(Map<Long, Set<String>> insertParam, String appTableName) {
        if (CollectionUtils.isEmpty(insertParam)) {
            return;
        }
        String idStr = insertParam.keySet().stream().map(String::valueOf).collect(Collectors.joining(","));
        // Task ids are longs joined with commas, e.g. "11,12,13". appTableName comes from the
        // fixed literals passed in by updateTaskApp.
        String sql = String.format("SELECT t.FID,t.FBASEDATAID from %s t WHERE t.FID IN (%s);", appTableName, idStr);
        Set<String> queryKey = DB.query(DBRoute.of("hpdi"), sql, resultSet -> {
            Set<String> keySet = new HashSet<>(insertParam.size() * 2);
            while (resultSet.next()) {
                long fid = resultSet.getLong("FID");
                String baseDataId = resultSet.getString("FBASEDATAID");
                keySet.add(fid + "#" + baseDataId);
            }
            return keySet;
        });
        List<Object[]> param = new ArrayList<>(10);
        // The same id block as in insertVerifyAppData. BATCH_SIZE ids cover one chunk.
        long[] ids = DB.genLongIds("T_HPDI_COLLATASKAPP", BATCH_SIZE);
        AtomicInteger index = new AtomicInteger(0);
        insertParam.forEach((key, valueSet) -> {
            for (String value : valueSet) {
                if (queryKey.contains(key + "#" + value)) {
                    continue;
                }
                param.add(new Object[]{ids[index.getAndIncrement()], key, value});
            }
        });
        if (CollectionUtils.isEmpty(param)) {
            return;
        }
        // 插入业务应用协同任务关联表
        DB.executeBatch(DBRoute.of("hpdi"), String.format(Locale.ROOT, "insert into %s(fpkid,fid,fbasedataid) values (?,?,?)", appTableName), param);
    }

    /**
     * 非逻辑计薪型的规则，查询其和业务应用的关联关系
     *
     * @param crClass  规则类型
     * @param table    规则表名
     * @param tplAppMap 模板-应用关联关系
     * @return table<RuleId, RuleType, AppId>
     */
    private Table<Long, String, String> queryCollaRule(String crClass, String table, Map<Long, String> tplAppMap) {
        // One query runs per rule table. Each rule is mapped through its template to an
        // application, and rules whose template has no entry in tplAppMap are left out of the
        // result.
        String formatSql = String.format(Locale.ROOT, "SELECT t.FID, t.FPAYROLLACTGTPLID FROM %s t;", table);
        return DB.query(DBRoute.of("hpdi"), formatSql, resultSet -> {
            Table<Long, String, String> tempTable = HashBasedTable.create();
            while (resultSet.next()) {
                long fid = resultSet.getLong("FID");
                long tplId = resultSet.getLong("FPAYROLLACTGTPLID");
                String bizAppId = tplAppMap.get(tplId);
                if (SWCStringUtils.isNotEmpty(bizAppId)) {
                    tempTable.put(fid, crClass, bizAppId);
                }
            }
            return tempTable;
        });
    }


}
