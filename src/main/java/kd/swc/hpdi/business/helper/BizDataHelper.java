package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Queries on business data (submitted data, unsubmitted bill entries, item groups).
 */
public class BizDataHelper {

    private static final Log LOGGER = LogFactory.getLog(BizDataHelper.class);

    /** Statuses of submitted business data that no longer count (as in BizDataRelationHelper). */
    private static final String[] EXCLUDE_BIZ_DATA_STATUS_ARR = new String[]{"5", "6", "8"};

    /** Bill status of a bill that is not submitted yet. */
    private static final String UNSUBMIT_BILL_STATUS = "A";

    private BizDataHelper() {
    }

    /**
     * Submitted business data of these items on this assignment, newest effective date first.
     *
     * @param bizItemIds     业务项目ID
     * @param bizDataStatus  业务数据状态; null means every status except the excluded ones
     * @param empPosOrgRelId 人员任职ID
     * @return rows of the business data entity
     */
    public static DynamicObjectCollection getBizData(List<Long> bizItemIds, List<String> bizDataStatus,
        Long empPosOrgRelId) {
        QFilter filter = new QFilter("bizitem", "in", bizItemIds);
        filter.and(new QFilter("empposorgrel", "=", empPosOrgRelId));
        if (bizDataStatus == null) {
            filter.and(new QFilter("bizdatastatus", "not in", EXCLUDE_BIZ_DATA_STATUS_ARR));
        } else {
            filter.and(new QFilter("bizdatastatus", "in", bizDataStatus));
        }
        DynamicObject[] rows = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
            "empposorgrel,bizdatacode,bizitem,effectivedate,expirydate,bizdatastatus", new QFilter[]{filter},
            "effectivedate desc");
        DynamicObjectCollection result =
            new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hpdi_bizdata"), null);
        if (rows != null) {
            for (DynamicObject row : rows) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Entries of bills not yet submitted that hold these items for this assignment, by bill number.
     * Each row carries {@code bizdatacode} and {@code entryentity.effectivedate} (one row per item
     * detail).
     *
     * @param bizItemIds     业务项目ID
     * @param billStatus     单据状态; null means the unsubmitted status
     * @param empPosOrgRelId 人员任职ID
     * @param currentBillId  当前单据ID, left out of the result
     * @return mutable map billno -> rows
     */
    public static Map<String, List<DynamicObject>> getUnSubmitBizData(List<Long> bizItemIds, List<String> billStatus,
        Long empPosOrgRelId, Long currentBillId) {
        QFilter filter = new QFilter("entryentity.bizitem", "in", bizItemIds);
        filter.and(new QFilter("empposorgrel", "=", empPosOrgRelId));
        if (billStatus == null) {
            filter.and(new QFilter("bizdatabill.billstatus", "=", UNSUBMIT_BILL_STATUS));
        } else {
            filter.and(new QFilter("bizdatabill.billstatus", "in", billStatus));
        }
        if (currentBillId != null && currentBillId != 0L) {
            filter.and(new QFilter("bizdatabill", "!=", currentBillId));
        }
        DynamicObject[] billEntries = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(
            "bizdatacode,empposorgrel,bizdatabill,entryentity", new QFilter[]{filter}, "bizdatacode");
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        if (billEntries == null) {
            return result;
        }
        for (DynamicObject billEntry : billEntries) {
            String billNo = billEntry.getString("bizdatabill.billno");
            for (DynamicObject detail : billEntry.getDynamicObjectCollection("entryentity")) {
                if (!bizItemIds.contains(detail.getLong("bizitem.id"))) {
                    continue;
                }
                result.computeIfAbsent(billNo, key -> new ArrayList<>(10)).add(flatRow(billEntry, detail));
            }
        }
        LOGGER.info("getUnSubmitBizData: {} bills found", result.size());
        return result;
    }

    /**
     * One flat row per item detail, keyed as a query over the bill entry with the select
     * "bizdatacode,entryentity.bizitem,entryentity.effectivedate,entryentity.expirydate" gives it.
     */
    private static DynamicObject flatRow(DynamicObject billEntry, DynamicObject detail) {
        DynamicObject row = new DynamicObject(billEntry.getDynamicObjectType());
        row.set("id", billEntry.getPkValue());
        row.set("bizdatacode", billEntry.getString("bizdatacode"));
        row.set("entryentity.bizitem", detail.get("bizitem"));
        row.set("entryentity.effectivedate", detail.getDate("effectivedate"));
        row.set("entryentity.expirydate", detail.getDate("expirydate"));
        return row;
    }

    /**
     * The item group as plain maps: {@code result} -> list of groups, each with {@code bizitem} ->
     * list of items ({@code id}, {@code number}, {@code name}, {@code cycle}).
     */
    public static Map<String, Object> getBizItemGroupMapById(DynamicObject bizItemGroup) {
        Map<String, Object> result = new HashMap<>(4);
        List<Map<String, Object>> groups = new ArrayList<>(1);
        result.put("result", groups);
        DynamicObject group = loadBizItemGroup(bizItemGroup);
        if (group == null) {
            return result;
        }
        Map<String, Object> groupMap = new LinkedHashMap<>(8);
        groupMap.put("id", group.getLong("id"));
        groupMap.put("number", group.getString("number"));
        groupMap.put("name", group.getString("name"));
        List<Map<String, Object>> items = new ArrayList<>(16);
        for (DynamicObject entry : group.getDynamicObjectCollection("entryentity")) {
            DynamicObject bizItem = entry.getDynamicObject("bizitem");
            if (bizItem == null) {
                continue;
            }
            Map<String, Object> itemMap = new LinkedHashMap<>(8);
            itemMap.put("id", bizItem.getLong("id"));
            itemMap.put("number", bizItem.getString("number"));
            itemMap.put("name", bizItem.getString("name"));
            itemMap.put("cycle", bizItem.getBoolean("cycle"));
            items.add(itemMap);
        }
        groupMap.put("bizitem", items);
        groups.add(groupMap);
        return result;
    }

    /**
     * The later of two dates; a null date gives the other one.
     */
    /**
     * The stored template (with its item entries) of the given one, or null.
     */
    static DynamicObject loadBizItemGroup(DynamicObject bizItemGroup) {
        return bizItemGroup == null ? null : new SWCDataServiceHelper(bizItemGroup.getDynamicObjectType().getName())
            .queryOne(bizItemGroup.getPkValue());
    }

    public static Date getMaxDate(Date first, Date second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.after(second) ? first : second;
    }

    /**
     * The earlier of two dates; a null date gives the other one.
     */
    public static Date getMinDate(Date first, Date second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.before(second) ? first : second;
    }
}
