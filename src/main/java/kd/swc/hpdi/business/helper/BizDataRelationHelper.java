/*
 * Finds submitted business data that matches imported records and decides how each import relates
 * to the newest match. getEmpRelsAndItems gathers employment-relation and item ids from bill
 * entries. getSubmitBizData or getSubmitBizDataByDim then query business data of bill type "1"
 * outside statuses 5, 6 and 8, drop codes already present in the import, and group the rest under
 * a concatenated key, newest effective date first. setRelationShip compares one import with one
 * matched record and, when they relate, marks the import and returns a relation object built by
 * saveRelationObj.
 */
package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * @Description 业务数据关联关系生成帮助类
 */
public class BizDataRelationHelper {

    private static final Log LOGGER = LogFactory.getLog(BizDataRelationHelper.class);

    /**
     * 查询时需排除的业务数据状态
     */
    private static final String[] EXCLUDE_BIZ_DATA_STATUS_ARR = new String[]{"5", "6", "8"};

    /**
     * Fills the two caller-supplied sets in place: one employment-relation id per entry and one
     * item id per detail row, with repeats collapsing. Nothing is cleared first, so ids already in
     * the sets stay.
     */
    public static void getEmpRelsAndItems(List<DynamicObject> bizDataBillEntries, Set<Long> empRelIds, Set<Long> itemIds) {
        // record emp.positionrelId and bizItemId
        for (DynamicObject bizData : bizDataBillEntries) {
            empRelIds.add(bizData.getLong("empposorgrel.id"));
            DynamicObjectCollection bizDataDetails = bizData.getDynamicObjectCollection("entryentity");
            for (DynamicObject bizDataDetail : bizDataDetails) {
                // record bizItem
                itemIds.add(bizDataDetail.getLong("bizitem.id"));
            }
        }
    }

    /**
     * 查询已提交的业务数据，按人员任职关系ID + 业务项目ID分组
     */
    public static Map<String, List<DynamicObject>> getSubmitBizData(Set<Long> empRelIds, Set<Long> itemIds, Set<Long> calperiodIds, Set<String> bizDataCodes, boolean onlyQueryCycle) {
        List<QFilter> list = new ArrayList();
        list.add(new QFilter("empposorgrel", "in", empRelIds));
        list.add(new QFilter("bizitem", "in", itemIds));
        list.add(new QFilter("bizdatastatus", "not in", EXCLUDE_BIZ_DATA_STATUS_ARR));
        list.add(new QFilter("billtype", "=", "1"));

        // 先设置循环周期过滤条件Filter
        QFilter calperiodFilterCycle = new QFilter("bizitem.cycle", "=", Boolean.TRUE);

        // 如果是循环周期直接添加条件，如果不是处理非循环周期逻辑
        if (onlyQueryCycle) {
            list.add(calperiodFilterCycle);
        } else {
            // 非循环周期
            QFilter calperiodFilterNoCycle = new QFilter("bizitem.cycle", "=", Boolean.FALSE);
            calperiodFilterNoCycle.and("calperiod", "in", calperiodIds != null ? calperiodIds : new HashSet(1));
            // 循环与非循环用or组合
            QFilter calperiodFilter = calperiodFilterCycle.or(calperiodFilterNoCycle);
            list.add(calperiodFilter);
        }

        // query orm entity
        DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
            "empposorgrel,bizdatacode,bizitem,effectivedate,expirydate,bizdatastatus,calperiod",
            list.toArray(new QFilter[list.size()]),
            "effectivedate desc"); //按生效日期倒序排列

        // 过滤txt表中已存在的业务数据
        List<DynamicObject> filterList = Arrays.stream(bizDatas).filter(dy ->
            !bizDataCodes.contains(dy.getString("bizdatacode")))
            .collect(Collectors.toList());

        Map<String, List<DynamicObject>> submitBizDataMap = new HashMap<>(16);
        // put the same emp and item key value into submitBizDataMap
        if(bizDatas != null){
            for (DynamicObject bizData : filterList) {
                String empPosId = bizData.getString("empposorgrel.id");
                String bizitemId = bizData.getString("bizitem.id");
                // The key is the two id strings joined with no separator, e.g. relation 101 and
                // item 202 give "101202". Lookups must build the key the same way.
                String empItemKey = empPosId + bizitemId;
                putValueToListValueMap(submitBizDataMap, bizData, empItemKey);
            }
        }

        return submitBizDataMap;
    }

    /**
     * 从【业务数据】实体中，根据条件查询对应的业务数据
     *
     * @param personIds    人员ID集合
     * @param payrollGrpIds 薪资组ID集合
     * @param bizItemIds    业务项目ID集合
     * @param bizDataCodes  业务数据编码集合，用于排除当前正在提交导入txt表的业务数据
     * @return map key：人员ID + 薪资组ID + 业务项目ID
     */
    public static Map<String, List<DynamicObject>> getSubmitBizDataByDim(Set<Long> personIds, Set<Long> payrollGrpIds, Set<Long> bizItemIds, Set<String> bizDataCodes) {
        // All five conditions are ANDed into one filter. Unlike getSubmitBizData there is no pay
        // period or cycle condition.
        QFilter filter = new QFilter("empposorgrel.person.id", "in", personIds);
        filter.and("bizdatadim.payrollgroup.id", "in", payrollGrpIds);
        filter.and("bizitem", "in", bizItemIds);
        filter.and("billtype", "=", "1");
        filter.and("bizdatastatus", "not in", EXCLUDE_BIZ_DATA_STATUS_ARR);

        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
            "empposorgrel,bizdatacode,bizitem,effectivedate,expirydate,bizdatastatus,calperiod,bizdatadim",
            new QFilter[]{filter},
            "effectivedate desc"); //按生效日期倒序排列

        // 过滤txt表中已存在的业务数据
        List<DynamicObject> filterList = Arrays.stream(bizDataArr).filter(dy ->
            !bizDataCodes.contains(dy.getString("bizdatacode"))).collect(Collectors.toList());

        Map<String, List<DynamicObject>> submitBizDataMap = new HashMap<>(16);
        for (DynamicObject bizData : filterList) {
            String personId = bizData.getString("empposorgrel.person.id");
            String payrollGrpId = bizData.getString("bizdatadim.payrollgroup.id");
            String bizItemId = bizData.getString("bizitem.id");
            // Key order is person, payroll group, item, again with no separator: person 7, group
            // 8, item 9 give "789". Each list keeps the descending effective-date order of the
            // query.
            String key = personId + payrollGrpId + bizItemId;
            putValueToListValueMap(submitBizDataMap, bizData, key);
        }

        return submitBizDataMap;
    }


    /**
     * 将value绑定到mKey上，可以按mKey获取value的list
     *
     * @param map  map
     * @param value value
     * @param mKey mKey
     */
    private static void putValueToListValueMap(Map<String, List<DynamicObject>> map, DynamicObject value, String mKey) {
        // The list is created on first use of a key, so every list in the map holds at least one
        // element.
        List<DynamicObject> valueList = map.get(mKey);
        if (valueList == null) {
            valueList = new ArrayList<>(10);
            map.put(mKey, valueList);
        }
        valueList.add(value);
    }

    /**
     * 校验业务数据是否冲突
     *
     * @param queryMap     queryMap
     * @param lastBizData     orm中匹配到的业务数据
     * @param excelObj 临时表中业务数据
     * @return return
     */
    public static DynamicObject setRelationShip(Map<String, Object> queryMap, DynamicObject lastBizData, DynamicObject excelObj) {

        // If either side is missing there is no relation, and nothing is marked.
        if (lastBizData == null || excelObj == null) {
            return null;
        }

        // Only the first detail row is compared. The import must have at least one detail row, or
        // get(0) throws.
        DynamicObject detail = excelObj.getDynamicObjectCollection("entryentity").get(0);

        // 导入业务数据的生效、失效日期
        Date excelEffectDate = detail.getDate("effectivedate");
        Date excelExpiryDate = detail.getDate("expirydate");

        // 最近一条业务的生效日期数据
        Date transSalaryDate = lastBizData.getDate("effectivedate");
        Date transSalaryExpiryDate = lastBizData.getDate("expirydate");

        // A null effective date on either side also ends in null.
        if (excelEffectDate != null && transSalaryDate != null) {

            // 导入数据生效日期晚于ORM数据生效日期
            if (excelEffectDate.after(transSalaryDate)) {

                // 情况1:都没有失效日期
                if (transSalaryExpiryDate == null && excelExpiryDate == null) {
                    excelObj.set("relationdata", "A");
                    LOGGER.info("setRelationShip...bizdatacode={}", excelObj.getString("bizdatacode"));
                    return saveRelationObj(queryMap, excelObj, lastBizData,"B");
                } else if (transSalaryExpiryDate != null && excelExpiryDate == null) {
                    // 情况2: 仅ORM数据存在失效日期，且导入生效日期不晚于该失效日期
                    if (!excelEffectDate.after(transSalaryExpiryDate)) {
                        excelObj.set("relationdata", "A");
                        return saveRelationObj(queryMap, excelObj, lastBizData, "B");
                    }
                } else if (transSalaryExpiryDate != null && excelExpiryDate != null) {
                    // 情况3： 全都有失效日期，导入生效日期不晚于ORM失效日期且导入失效日期不早于ORM失效日期
                    if (!(excelEffectDate.after(transSalaryExpiryDate) || excelExpiryDate.before(transSalaryExpiryDate))) {
                        excelObj.set("relationdata", "A");
                        return saveRelationObj(queryMap, excelObj, lastBizData, "B");
                    }
                }
            } else if (excelEffectDate.before(transSalaryDate)||excelEffectDate.compareTo(transSalaryDate) == 0) {

                // 导入数据生效日期不晚于ORM数据生效日期
                excelObj.set("relationdata", "C");
                return saveRelationObj(queryMap, excelObj, lastBizData,"A");
            }
        }
        return null;
    }

    /**
     * 保存关联关系
     *
     * @param queryMap            bizDataNumberMap
     * @param excelObj  临时表数据
     * @param lastBizData     orm表数据
     * @param isConflict 关联类型
     * @return DynamicObject
     */
    public static DynamicObject saveRelationObj(Map<String, Object> queryMap, DynamicObject excelObj, DynamicObject lastBizData, String isConflict) {
        // The relation object is only built in memory; nothing here writes it to the database.
        DynamicObject relationObj = HPDIDataServiceHelper.HPDI_BIZDATARELATION_HELPER.generateEmptyDynamicObject();

        // 业务数据冲突情况 直接取当前时间
        relationObj.set("dataobtaintime", new Date());
        relationObj.set("isconfilct", isConflict);
        // A null queryMap gives an empty bill number, and a map without the key gives null.
        relationObj.set("billno", queryMap == null ? "" : queryMap.get("billno"));

        // 前者
        relationObj.set("bizdatacode", excelObj.getString("bizdatacode"));
        // 后者
        relationObj.set("relationbizdatacode", lastBizData.getString("bizdatacode"));
        LOGGER.info("setRelationShip...saveRelationObj...bizdatacode={}", excelObj.getString("bizdatacode"));
        return relationObj;
    }

}
