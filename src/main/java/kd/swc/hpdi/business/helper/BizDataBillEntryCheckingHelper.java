/*
 * Validates edits to the entry rows of a business-data bill form, and checks requested expiry-date
 * changes on business or UED data. Each public check takes the form view and the ChangeData of one
 * edit. It turns the edit's absolute row index into a position in the current page's "entryentity"
 * collection and reads that row. On the first failed rule it shows an error notification and
 * returns false, or simply returns. Numeric values may be written back to the model as normalized
 * plain strings. checkUpdateExpiryDate first screens entries with validateUpdateExpiryDate, then
 * passes the rest through a BizDataFilterChain whose query map carries next-day expiry dates per
 * business data code. Horizontal bills take item settings from the bill's item group and keep the
 * cycle flag and the amount field list in the page cache.
 */
package kd.swc.hpdi.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.bizdata.filter.BizDataFilterChain;
import kd.swc.hpdi.business.bizdata.filter.UEDCommPreDataFilter;
import kd.swc.hpdi.business.bizdata.filter.UEDDataCODFilter;
import kd.swc.hpdi.business.bizdata.filter.UEDDataReliabilityFilter;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 业务数据单分录校验工具类
 *
 */
public class BizDataBillEntryCheckingHelper {

    private static final Log LOGGER = LogFactory.getLog(BizDataBillEntryCheckingHelper.class);

    /**
     * 初始精度
     */
    private static final String INITPRECISION = "0.0000000000";

    /**
     * 生效日期校验
     *
     * @param view                  视图
     * @param effectiveDateData     修改行数据信息
     * @param effectiveDate         修改行生效日期
     * @return
     */
    public static boolean checkEffectiveDate(IFormView view, ChangeData effectiveDateData, Date effectiveDate) {
        // 得到该单据所在薪资期间
        DynamicObject bizDataBill = view.getModel().getDataEntity();
        // The bill's salary period gives the bounds for the effective date; the period must be set
        // on the bill, because its start and end dates are read directly.
        DynamicObject calPeriodObj = bizDataBill.getDynamicObject("calperiod");
        Date startDate = calPeriodObj.getDate("startdate");
        Date endDate = calPeriodObj.getDate("enddate");

        // 是否横表
        Boolean isHorizontal = BizDataBillEntryHelper.isHorizontalTable(view);
        Boolean cycle;
        // On a horizontal bill the rows carry no item of their own, so the cycle flag comes from
        // the item group (cached in the page). On a vertical bill it comes from the business item
        // of the changed row.
        if (isHorizontal) {
            cycle = getHorizontalBizItemCycle(view);
        } else {
            cycle = effectiveDateData.getDataEntity().getBoolean("bizitem.cycle");
        }

        /*
           生效日期必须在[startdate, enddate]范围内
           对于循环项，生效日期只需<=enddate
        */
        if ((!cycle && startDate.compareTo(effectiveDate) > 0) || effectiveDate.compareTo(endDate) > 0) {
            // Non-cycle items need start <= date <= end, and cycle items only need date <= end.
            // With a period from S to E, a cycle item dated before S passes, while any item dated
            // after E fails. Both messages are formatted with start and end, and the cycle message
            // uses only the end.
            String errorMsg = ResManager.loadKDString("“生效日期”需在薪资期间内“[{0}~{1}]”。", "BizDataBillEntryCheckingHelper_6",
                "swc-hpdi-business", new Object[0]);
            if (cycle) {
                errorMsg = ResManager.loadKDString("“生效日期”需小于等于“薪资期间结束日期：{1}”。", "BizDataBillEntryCheckingHelper_21",
                    "swc-hpdi-business", new Object[0]);
            }
            view.showErrorNotification(
                MessageFormat.format(errorMsg, SWCInteDateTimeUtil.formatDate("hsbs_calperiod", "startdate", startDate),
                    SWCInteDateTimeUtil.formatDate("hsbs_calperiod", "enddate", endDate)));
            return false;
        }
        // 获取业务数据对应的实体行数据
        int rowIndex = effectiveDateData.getRowIndex();
        // getRowIndex is absolute across pages, while the model's entry collection holds only the
        // current page. For example, row 25 on a page that starts at row 20 is element 5.
        int startRowIndex = BizDataBillEntryHelper.getCurrentPageStartRowIndex(view);
        int dataIndex = rowIndex - startRowIndex;
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        DynamicObject row = entryEntity.get(dataIndex);
        // 对于所有类型的数据，生效日期均必须小于等于失效日期
        Date expiryDate = row.getDate("expirydate");
        // An empty expiry date means the row is open-ended, so only a set expiry date limits the
        // effective date (equal dates pass).
        if (expiryDate != null && expiryDate.compareTo(effectiveDate) < 0) {
            view.showErrorNotification(ResManager.loadKDString("“生效日期”需小于等于“失效日期”。", "BizDataBillEntryCheckingHelper_7",
                "swc-hpdi-business", new Object[0]));
            return false;
        }
        // Horizontal bills stop here; the overlap checks below run only for vertical rows whose
        // own item is a cycle item.
        if (isHorizontal) {
            return true;
        }
        /*
         * 循环项：校验是否与已提交的业务数据及其他未提交单据中的业务数据存在生效日期冲突
         */
        boolean isCycle = row.getBoolean("bizitem.cycle");
        if (isCycle) {
            Long bizItemId = row.getLong("bizitem.id"), empPosorgRelId;
            List<Long> filterItemList = new ArrayList<>(10);
            filterItemList.add(bizItemId);
            empPosorgRelId = row.getDynamicObject("empposorgrel").getLong("id");
            // Fetches the submitted business data for this one item and this employee
            // position-organization relation, with no further filter.
            DynamicObjectCollection bizDataColl = BizDataHelper.getBizData(filterItemList, null, empPosorgRelId);
            Date submitEffectiveDate = null;
            for (DynamicObject bizData : bizDataColl) {
                Date bizDataEffectiveDate = bizData.getDate("effectivedate");
                // Any submitted record whose effective date is on or after the edited date
                // conflicts, because a new cycle record may only follow the latest one. Only the
                // first such record is reported, and its date is kept to filter the unsubmitted
                // check below.
                if (effectiveDate.compareTo(bizDataEffectiveDate) <= 0) {
                    String msg = ResManager.loadKDString(
                        "针对同一人员任职同一循环项的业务数据，不能在最新业务数据的生效日期前，或生失效日期中间插入。业务数据识别号{0}，生效日期{1}。",
                        "BizDataBillEntryCheckingHelper_20", "swc-hpdi-business", new Object[0]);
                    view.showErrorNotification(MessageFormat.format(msg, bizData.getString("bizdatacode"),
                        SWCDateTimeUtils.formatDate(bizDataEffectiveDate)));
                    // 记录冲突业务数据的生效日期
                    submitEffectiveDate = bizDataEffectiveDate;
                    break;
                }
            }

            // 校验其他未提交单据
            Long currentDataEntityId = bizDataBill.getLong("id");
            // Unsubmitted data from other bills is grouped by bill number; the current bill's id
            // is passed so its own entries can be excluded.
            Map<String, List<DynamicObject>> unSubmitBizDataMap =
                BizDataHelper.getUnSubmitBizData(filterItemList, null, empPosorgRelId, currentDataEntityId);
            // 移除当前单据
            unSubmitBizDataMap.remove(bizDataBill.getString("billno"));
            for (Map.Entry<String, List<DynamicObject>> entry : unSubmitBizDataMap.entrySet()) {
                for (DynamicObject unSubmitBizData : entry.getValue()) {
                    // 其他单据中的生效日期>=当前修改的生效日期，
                    // 且大于冲突业务数据的生效日期则需提示
                    Date bizDataEffectiveDate = unSubmitBizData.getDate("entryentity.effectivedate");
                    // An entry from another unsubmitted bill is reported when its effective date
                    // is on or after the edited date and, when a conflicting submitted record was
                    // found above, later than that record's date.
                    boolean isMismatch = (bizDataEffectiveDate != null)
                        && (effectiveDate.compareTo(bizDataEffectiveDate) <= 0) && (submitEffectiveDate == null
                        || bizDataEffectiveDate.compareTo(submitEffectiveDate) > 0);
                    // The first mismatching entry across all other bills ends the check. A
                    // submitted-record notification may already have been shown, so the user can
                    // see two messages for one edit.
                    if (isMismatch) {
                        String msg = ResManager.loadKDString(
                            "针对同一人员任职同一循环项的业务数据，不能在最新业务数据的生效日期前，或生失效日期中间插入。单据编号：{0}，业务数据识别号{1}，生效日期{2}。",
                            "BizDataBillEntryCheckingHelper_19", "swc-hpdi-business", new Object[0]);
                        view.showErrorNotification(MessageFormat.format(msg, entry.getKey(),
                            unSubmitBizData.getString("bizdatacode"), SWCDateTimeUtils.formatDate(bizDataEffectiveDate)));
                        return false;
                    }
                }
            }
            // A conflicting submitted record rejects the edited date.
            return submitEffectiveDate == null;
        }
        return true;
    }

    /**
     * 失效日期校验
     *
     * @param view                   视图
     * @param expiryDateData        修改行数据信息
     * @param expiryDate            修改行失效日期
     * @return
     */
    public static boolean checkExpiryDate(IFormView view, ChangeData expiryDateData, Date expiryDate) {
        // 生效日期为空，不校验失效日期；生效日期应小于等于失效日期
        int rowIndex = expiryDateData.getRowIndex();
        // Uses the same page-relative lookup as the effective-date check, so the page start must
        // match the page the edit came from.
        int startRowIndex = BizDataBillEntryHelper.getCurrentPageStartRowIndex(view);
        int dataIndex = rowIndex - startRowIndex;
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        DynamicObject row = entryEntity.get(dataIndex);
        Date effectiveDate = row.getDate("effectivedate");
        // An expiry date cannot be set before the effective date exists, so the edit is rejected
        // until one is chosen.
        if (effectiveDate == null) {
            view.showErrorNotification(ResManager.loadKDString("请选择“生效日期”。", "BizDataBillEntryCheckingHelper_5",
                "swc-hpdi-business", new Object[0]));
            return false;
        }
        // Equal dates are allowed, which makes a one-day validity period valid.
        if (expiryDate.compareTo(effectiveDate) < 0) {
            view.showErrorNotification(ResManager.loadKDString("“生效日期”需小于等于“失效日期”。", "BizDataBillEntryCheckingHelper_4",
                "swc-hpdi-business", new Object[0]));
            return false;
        }
        return true;
    }
    
    /**
     * 分录项校验,value
     *
     * @param view       视图
     * @param valueData  修改行数据信息
     * @param value      项目值
     * @param fieldKey   字段编号
     * @return
     */
    public static boolean checkValue(IFormView view, ChangeData valueData, String value, String fieldKey) {
        int rowIndex = valueData.getRowIndex();
        int startRowIndex = BizDataBillEntryHelper.getCurrentPageStartRowIndex(view);
        // dataIndex addresses the page-local collection, while setValue calls below use the
        // absolute rowIndex that the model expects.
        int dataIndex = rowIndex - startRowIndex;
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        DynamicObject entry = entryEntity.get(dataIndex);
        // 根据业务项校验数据
        DynamicObject bizItemObj;
        // On a horizontal bill each item is its own column, so the item is looked up by the
        // changed field key in the item group. On a vertical bill the row holds the item in
        // "bizitem".
        if(BizDataBillEntryHelper.isHorizontalTable(view)){
            Map<String, DynamicObject> bizItemMap = BizDataBillEntryHelper
                    .getHorizontalBizItemMap(view.getModel().getDataEntity().getDynamicObject("bizitemgroup"));
            bizItemObj = bizItemMap.get(fieldKey);
        } else {
           bizItemObj = entry.getDynamicObject("bizitem");
        }
        // Without a resolvable item no type rule can be applied, so the grid is refreshed and the
        // edit is rejected.
        if (SWCObjectUtils.isEmpty(bizItemObj)) {
            view.updateView("entryentity");
            return false;
        }
        // 数据类型：1010 数字，1020 金额，1030 文本，1050 日期
        long dataTypeId = bizItemObj.getLong("datatype.id");
        LOGGER.info("======dataTypeId is {}=====", dataTypeId);
        DynamicObject bizItemGroup = view.getModel().getDataEntity().getDynamicObject("bizitemgroup");
        // Maps each item id in the group to its group entry, which holds the submit range limits.
        // If an item id appears twice, the first entry is kept.
        Map<Long, DynamicObject> bizItemGroupEntMap = bizItemGroup.getDynamicObjectCollection("entryentity").stream().collect(Collectors.toMap(ent -> ent.getLong("bizitem.id"), ent -> ent, (k1, k2) -> k1));
        //金额，数字校验
        if (1020L == dataTypeId || 1010L == dataTypeId) {
            BigDecimal decimalValue;
            try {
                // Any parse failure, including a null value, lands in the catch block. The field
                // is then cleared so an invalid number never stays in the model.
                decimalValue = new BigDecimal(value);
                // 储存修改为字符串形式，避免显示为科学计数法
                view.getModel().setValue(fieldKey, decimalValue.toPlainString(), rowIndex);
                
            } catch (Exception e) {
                view.getModel().setValue(fieldKey, null, rowIndex);
                view.showErrorNotification(
                    ResManager.loadKDString("数据不符合业务项目“数据类型”要求。", "BizDataBillEntryCheckingHelper_8",
                        "swc-hpdi-business", new Object[0]));
                return false;
            }
            // 如果是数字判断小数点位数
            int precision = decimalValue.scale();
            // precision is the decimal count of the entered value: "12.345" has scale 3, and
            // "1E+3" has scale -3, so it passes any limit.
            if (1010L == dataTypeId) {
                String scaleLimit = bizItemObj.getString("scalelimit");
                // When the item sets no decimal limit, ten places are allowed, which matches the
                // length of the zero template INITPRECISION.
                int scale = 10;
                if (!SWCStringUtils.isEmpty(scaleLimit)) {
                    scale = Integer.parseInt(scaleLimit);
                }
                // For example, a limit of 2 and the input "1.234" give 2 < 3, so the value is
                // rejected.
                if (scale < precision) {
                    view.showErrorNotification(MessageFormat.format(
                        ResManager.loadKDString("项目值小数位数需控制在“{0}”内。", "BizDataBillEntryCheckingHelper_9",
                            "swc-hpdi-business", new Object[0]),
                        scale));
                    return false;
                }

                
                // 最大，最小值校验
                boolean isMinValNull = bizItemObj.getBoolean("isminvalnull");
                // These flags mark whether the item's own minimum or maximum is absent, so a
                // missing bound and a zero bound are treated differently.
                boolean isMaxValNull = bizItemObj.getBoolean("ismaxvalnull");
                BigDecimal minVal = bizItemObj.getBigDecimal("minvalue");
                BigDecimal maxVal = bizItemObj.getBigDecimal("maxvalue");
                DynamicObject bizItemGroupEnt = bizItemGroupEntMap.get(bizItemObj.getLong("id"));
                // The group's submit range can only narrow the item limits: the larger minimum and
                // the smaller maximum win. For example, item limits 0..100 with a submit minimum
                // of 10 and no submit maximum give 10..100.
                if(!SWCObjectUtils.isEmpty(bizItemGroupEnt)){
                    BigDecimal submitMaxValue= bizItemGroupEnt.getBigDecimal("submitmaxvalue");
                    BigDecimal submitMinValue= bizItemGroupEnt.getBigDecimal("submitminvalue");
                    if(null != submitMinValue){
                        //如果项目限制中的最小值为空或提交区间的最小值大于项目限制中的最小值,那么取提交区间的最小值为新的最小值
                        minVal = isMinValNull ? submitMinValue : submitMinValue.max(minVal);
                        isMinValNull = false;
                    }
                    if(null != submitMaxValue){
                        maxVal = isMaxValNull ? submitMaxValue : submitMaxValue.min(maxVal);
                        isMaxValNull = false;
                    }
                }

                // Three cases follow, depending on which bounds exist. Both bounds are inclusive,
                // and when neither exists any value passes. Bounds are shown rounded HALF_UP to
                // the allowed scale.
                if (!isMinValNull && isMaxValNull && minVal.compareTo(decimalValue) > 0) {
                    view.showErrorNotification(MessageFormat.format(
                        ResManager.loadKDString("项目值应符合最小输入值（{0}）要求。", "BizDataBillEntryCheckingHelper_15",
                            "swc-hpdi-business", new Object[0]),
                        minVal.setScale(scale, RoundingMode.HALF_UP).toPlainString()));
                    return false;
                }
                if (isMinValNull && !isMaxValNull && maxVal.compareTo(decimalValue) < 0) {
                    view.showErrorNotification(MessageFormat.format(
                        ResManager.loadKDString("项目值不符合最大输入值“{0}”的要求。", "BizDataBillEntryCheckingHelper_16",
                            "swc-hpdi-business", new Object[0]),
                        maxVal.setScale(scale, RoundingMode.HALF_UP).toPlainString()));
                    return false;
                }
                if (!isMinValNull && !isMaxValNull
                    && (maxVal.compareTo(decimalValue) < 0 || minVal.compareTo(decimalValue) > 0)) {
                    view.showErrorNotification(MessageFormat.format(
                        ResManager.loadKDString("项目值应符合最小最大输入值要求（{0}~{1}）。", "BizDataBillEntryCheckingHelper_17",
                            "swc-hpdi-business", new Object[0]),
                        minVal.setScale(scale, RoundingMode.HALF_UP).toPlainString(),
                        maxVal.setScale(scale, RoundingMode.HALF_UP).toPlainString()));
                    return false;
                }
                // 精度控制: 如果精度不足，则补“0”; 如果精度过多，则保留规定位数
                DecimalFormat decimalFormat =
                    new DecimalFormat(new BigDecimal(INITPRECISION).setScale(scale).toPlainString());
                view.getModel().setValue(fieldKey, decimalFormat.format(decimalValue), rowIndex);
            } 
            else 
            {// 金额类型校验
             // 如果是金额判断（币种）位数
                DynamicObject currency = entry.getDynamicObject("currency");
                int amtPrecision = 10;
                // 校验币种
                // 如果币种不为空，控制小数位为币种的小数位数
                if (!SWCObjectUtils.isEmpty(currency)) {
                    amtPrecision = currency.getInt("amtprecision");
                    // For example, a currency with 2 decimals and the input "3.456" give 2 < 3, so
                    // the value is rejected.
                    if (amtPrecision < precision) {
                        view.showErrorNotification(MessageFormat.format(
                            ResManager.loadKDString("项目值需控制在对应币种的币种精度范围{0}内。", "BizDataBillEntryCheckingHelper_25",
                                "swc-hpdi-business", new Object[0]),
                            amtPrecision));
                        return false;
                    }
                    // 判断币种是否在项目的引入币种范围内
                    DynamicObjectCollection currencyColl = bizItemObj.getDynamicObjectCollection("currency");
                    Set<Long> currencyIdSet = new HashSet<>(16);
                    // The item's currencies are a multi-select of base data, so each element's
                    // "fbasedataid_id" is the currency id.
                    for (DynamicObject currencyObj : currencyColl) {
                        currencyIdSet.add(currencyObj.getLong("fbasedataid_id"));
                    }
                    // An item with no listed currencies accepts any currency; otherwise the row's
                    // currency must be one of them.
                    if( currencyColl.size() > 0 && !currencyIdSet.contains(currency.getLong("id")))
                    {
                        view.showErrorNotification(
                                ResManager.loadKDString("金额类型的项目币种需要在业务项目规定的币种范围内。", "BizDataBillEntryCheckingHelper_24",
                                        "swc-hpdi-business", new Object[0]));
                            return false;
                        
                    }
                    // 精度控制: 如果精度不足，则补“0”; 如果精度过多，则保留规定位数
                    DecimalFormat decimalFormat =
                        new DecimalFormat(new BigDecimal(INITPRECISION).setScale(amtPrecision).toPlainString());
                    // Pads the value to the currency's decimal places, for example "7" is stored
                    // as "7.00" when the currency has 2 decimals.
                    view.getModel().setValue(fieldKey, decimalFormat.format(decimalValue), rowIndex);
                }
            }
        } 
        else if (1050L == dataTypeId) 
        {
            // 时间类型校验
            Date dateValue = null;
            // The text must split on "-" into exactly three parts, so text without dashes or with
            // extra dashes fails before parsing.
            String[] splitStr = value.trim().split("-");
            if (splitStr.length != 3) {
                view.getModel().setValue(fieldKey, null, rowIndex);
                view.showErrorNotification(ResManager.loadKDString("数据不符合业务项目“数据类型”要求，日期格式应为：yyyy-MM-dd。",
                    "BizDataBillEntryCheckingHelper_18", "swc-hpdi-business", new Object[0]));
                return false;
            }
            String year = splitStr[0];
            String month = splitStr[1];
            String day = splitStr[2];
            // 年，月，日的长度应该为4，2，2
            if (year.length() != 4 || month.length() != 2 || day.length() != 2) {
                view.getModel().setValue(fieldKey, null, rowIndex);
                view.showErrorNotification(ResManager.loadKDString("数据不符合业务项目“数据类型”要求，日期格式应为：yyyy-MM-dd。",
                    "BizDataBillEntryCheckingHelper_18", "swc-hpdi-business", new Object[0]));
                return false;
            }
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // Non-lenient parsing rejects a month of 13 or a day of 32 instead of rolling them
                // into the next year or month.
                sdf.setLenient(false);
                dateValue = sdf.parse(value);
            } catch (Exception e) {
                view.getModel().setValue(fieldKey, null, rowIndex);
                view.showErrorNotification(ResManager.loadKDString("数据不符合业务项目“数据类型”要求，日期格式应为：yyyy-MM-dd。",
                    "BizDataBillEntryCheckingHelper_18", "swc-hpdi-business", new Object[0]));
                return false;
            }

            // 日期控制检验
            Date earliestDate = bizItemObj.getDate("earliestdate");
            Date lastDate = bizItemObj.getDate("lastdate");
            //获取提交区间
            DynamicObject bizItemGroupEnt = bizItemGroupEntMap.get(bizItemObj.getLong("id"));
            if(!SWCObjectUtils.isEmpty(bizItemGroupEnt)){
                Date submitStartDate = bizItemGroupEnt.getDate("submitstartdate");
                Date submitEndDate = bizItemGroupEnt.getDate("submitenddate");
                // The submit start and end dates of the group entry are combined with the item's
                // own earliest and last dates through BizDataHelper before the range checks.
                earliestDate = BizDataHelper.getMaxDate(earliestDate,submitStartDate);
                lastDate = BizDataHelper.getMinDate(lastDate,submitEndDate);
            }
            // 最早日期存在，最晚日期不存在的情况
            if (earliestDate != null && lastDate == null && earliestDate.compareTo(dateValue) > 0) {
                view.showErrorNotification(MessageFormat.format(
                    ResManager.loadKDString("项目值应符合最早日期（{0}）要求。", "BizDataBillEntryCheckingHelper_11", "swc-hpdi-business", new Object[0]),
                    SWCDateTimeUtils.formatDate(earliestDate)));
                return false;
            }

            // 最晚日期存在，最早日期不存在的情况
            if (earliestDate == null && lastDate != null && lastDate.compareTo(dateValue) < 0) {
                view.showErrorNotification(MessageFormat.format(
                    ResManager.loadKDString("项目值不符合最晚日期“{0}”要求。", "BizDataBillEntryCheckingHelper_12", "swc-hpdi-business", new Object[0]),
                    SWCDateTimeUtils.formatDate(lastDate)));
                return false;
            }
            // 最晚，最早都存在的情况
            if (earliestDate != null && lastDate != null
                && (earliestDate.compareTo(dateValue) > 0 || lastDate.compareTo(dateValue) < 0)) {
                view.showErrorNotification(MessageFormat.format(
                    ResManager.loadKDString("项目值应符合最早最晚日期要求（{0}~{1}）。", "BizDataBillEntryCheckingHelper_13", "swc-hpdi-business", new Object[0]),
                    SWCDateTimeUtils.formatDate(earliestDate), SWCDateTimeUtils.formatDate(lastDate)));
                return false;
            }
        }
        else if (1030L == dataTypeId) {
            // 文本类型校验
            // 文本长度控制,包括中文
            int dataLength = bizItemObj.getInt("datalength");

            // String.length counts UTF-16 units, so each Chinese character counts as one, the same
            // as a Latin letter.
            if (value.length() > dataLength) {
                view.showErrorNotification(MessageFormat.format(
                    ResManager.loadKDString("项目值长度应符合业务项目数据长度要求（{0}）。", "BizDataBillEntryCheckingHelper_14", "swc-hpdi-business", new Object[0]), dataLength));

                return false;
            }
        } 
        // Data types other than number, amount, date and text have no rule here and always pass.
        return true;
    }

    /**
     * 币种精度校验
     * @param view
     * @param currencyChangeData
     * @param currencyValue
     */
    public static void checkCurrencyPrecision(IFormView view, ChangeData currencyChangeData, DynamicObject currencyValue) {
        int rowIndex = currencyChangeData.getRowIndex();
        int startRowIndex = BizDataBillEntryHelper.getCurrentPageStartRowIndex(view);
        // The same page offset is used as for the other checks, because the row is read from the
        // page-local collection.
        int dataIndex = rowIndex - startRowIndex;
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        DynamicObject entry = entryEntity.get(dataIndex);
        //横表
        if(BizDataBillEntryHelper.isHorizontalTable(view)) {
            // 从页面缓存中取出金额项目字段
            String amountItemFieldsStr = view.getPageCache().get("amountBizItemFields");
            // Without the cached list of amount fields there is nothing to re-check after a
            // currency change on a horizontal bill.
            if (SWCStringUtils.isEmpty(amountItemFieldsStr)) {
                return;
            }
            // The cache holds a JSON array of field keys. Every amount column in the row is
            // re-checked and reformatted against the new currency.
            List<String> amountItemFields = SerializationUtils.fromJsonStringToList(amountItemFieldsStr, String.class);
            for (String field : amountItemFields)
            {
                String amountStr = entry.getString(field);
                checkAmountValuePrecision(view,amountStr,currencyValue,field,rowIndex);
            }

        }
        else{
            // A vertical row has a single value field, so only "value" is checked.
            String value = entry.getString("value");
            checkAmountValuePrecision(view,value,currencyValue,"value",rowIndex);
        }
    }

    /**
     *
     * @param bizItemGroup 业务项目组
     * @param newEntryData 更新失效日期后的新实体行数据
     * @param source 数据来源，2 表示UED数据
     * @return 返回不符合规范的业务数据
     */
    public static Map<String, Map<String, Object>> checkUpdateExpiryDate(DynamicObject bizItemGroup, List<DynamicObject> newEntryData, String source) {
        // Failed entries are removed from this copy, so the caller's list keeps all of its
        // elements.
        List<DynamicObject> copyNewEntryData = new ArrayList<>(newEntryData.size());
        copyNewEntryData.addAll(newEntryData);
        Map<String,Map<String, Object>> responses = new HashMap<>(16);
        // 筛选出无效的失效日期
        Iterator<DynamicObject> iterator = copyNewEntryData.iterator();
        // The index is 1-based and appears in the messages for bill entries, to point at the entry
        // that failed.
        int index = 1;
        while (iterator.hasNext()) {
            DynamicObject newEntry = iterator.next();
            String bizDataCode = newEntry.getString("bizdatacode");
            Map<String, Object> responseMap = validateUpdateExpiryDate(newEntry, index);
            // Rejected entries are recorded under their business data code and skipped by the
            // filters. A duplicate code overwrites the earlier response.
            if (!responseMap.isEmpty()) {
                responses.put(bizDataCode, responseMap);
                iterator.remove();
            }
            index ++;
        }

        // If every entry failed the basic checks, the filter chain is not run.
        if (SWCListUtils.isEmpty(copyNewEntryData)) {
            return responses;
        }
        Map<String, Object> queryMap = new HashMap<>(16);
        queryMap.put("dataSource", source);
        queryMap.put("bizitemgroup", bizItemGroup);
        BizDataFilterChain filterChain = new BizDataFilterChain();
        // The date map is built from the full input list, including entries rejected above, and is
        // keyed by business data code.
        queryMap.put("UEDDataCODFilter_expirydate",getExpiryDateForUpdateExpiryDate(queryMap,newEntryData));
        // Source "2" adds the UED pre-processing and reliability filters ahead of the default
        // filter. Filters are added in the order they are meant to run.
        if(SWCStringUtils.equals(source, "2")){
            // UED数据的前置处理业务过滤器
            filterChain.addFilter(new UEDCommPreDataFilter());
            // UED数据的可靠性过滤器
            filterChain.addFilter(new UEDDataReliabilityFilter());
        }
        // UED数据的默认过滤器
        filterChain.addFilter(new UEDDataCODFilter());
        // The chain receives itself so each filter can pass control on, and filters add their own
        // failures to the same responses map.
        filterChain.doFilter(queryMap,copyNewEntryData,filterChain, responses);
        return responses;
    }

    private static Map<String, Object> validateUpdateExpiryDate(DynamicObject newEntry, int index) {
        // An empty map means the entry passed; a failure is stored under "key_result_error_msg".
        Map<String, Object> responseMap = new HashMap<>(3);
        Date expiryDate = newEntry.getDate("updateexpirydate");
        // An entry with no requested expiry date is not an error here; the filters then find no
        // date for it in the query map.
        if (expiryDate == null) {
            return responseMap;
        }

        // 1.失效日期修改为当前行失效日期
        // 2.修改后的失效日期小于生效日期
        String whenEqualsMsg = HPDIResMgrBusiness.getMsgOfExpiryDateUnchanged();
        String whenLessThanMsg = HPDIResMgrBusiness.getMsgOfNeedLaterThanEffectiveDate();
        Date oExpiryDate, oEffectiveDate;

        String dataEntityName = newEntry.getDataEntityType().getName();
        // 处理业务数据
        if (SWCStringUtils.equals(dataEntityName, "hpdi_bizdatabillent")) {
            DynamicObjectCollection details = newEntry.getDynamicObjectCollection("entryentity");
            DynamicObject detail = details.get(0);
            oExpiryDate = detail.getDate("expirydate");
            oEffectiveDate = detail.getDate("effectivedate");
            whenEqualsMsg = HPDIResMgrBusiness.getMsgOfExpiryDateUnchanged(index);
            whenLessThanMsg = HPDIResMgrBusiness.getMsgOfNeedLaterThanEffectiveDate(index);
        }
        // 处理UED数据
        else {
            oExpiryDate = newEntry.getDate("expirydate");
            oEffectiveDate = newEntry.getDate("effectivedate");
        }

        // Dates are compared truncated to the hour, so changes within the same hour count as
        // equal. The "unchanged" message wins over the "before effective date" message.
        boolean isEqualExpiryDate = oExpiryDate != null && DateUtils.truncatedCompareTo(expiryDate, oExpiryDate, Calendar.HOUR_OF_DAY) == 0;
        boolean isBefore = oEffectiveDate != null && DateUtils.truncatedCompareTo(expiryDate, oEffectiveDate, Calendar.HOUR_OF_DAY) == -1;
        if (isEqualExpiryDate) {
            responseMap.put("key_result_error_msg", whenEqualsMsg);
        } else if (isBefore) {
            responseMap.put("key_result_error_msg", whenLessThanMsg);
        }
        return responseMap;
    }

    private static Map<String,Date> getExpiryDateForUpdateExpiryDate(Map<String,Object> queryMap, List<DynamicObject> entries) {
        Map<String,Date> bizDataCodeAndDateMap = new HashMap<>(16);
        String dataSource = (String)queryMap.get("dataSource");
        for (DynamicObject entry : entries) {
            String bizDataCode = entry.getString("bizdatacode");
            Date updateExpiryDate = entry.getDate("updateexpirydate");
            LOGGER.info(MessageFormat.format("getExpiryDateForUpdateExpiryDate bizDataCode is:{0} ,updateExpiryDate is:{1}",bizDataCode,updateExpiryDate));
            // Entries without a requested date get no entry in the map.
            if(updateExpiryDate == null) continue;
            Date originalExpiryDate;
            String dataEntityName = entry.getDataEntityType().getName();
            // 处理业务数据
            if(SWCStringUtils.equals(dataEntityName, "hpdi_bizdatabillent"))
            {
                // As in validateUpdateExpiryDate, a bill entry's current expiry date is read from
                // its first detail row.
                DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
                DynamicObject detail = details.get(0);
                originalExpiryDate = detail.getDate("expirydate");
            }
            //UED 数据
            else
            {
                originalExpiryDate = entry.getDate("expirydate");
            }
            // The map stores the day after the earlier of the requested and current expiry dates.
            // For example, with a current date on day 20, a request for day 10 maps to day 11, and
            // a request for day 25 maps to day 21.
            Date newExpiryDate = DateUtils.addDays(updateExpiryDate,1);
            // With no current expiry date, the day after the requested date is used.
            if(originalExpiryDate == null)
            {
                bizDataCodeAndDateMap.put(bizDataCode, newExpiryDate);
            }
            else
            {
                int truncatedCompareTo = DateUtils.truncatedCompareTo(updateExpiryDate, originalExpiryDate, Calendar.HOUR_OF_DAY);
                // 修改后的失效日期小于原失效日期，取修改后的失效日期的次日
                // 大于原失效日期，取原失效日期的次日
                switch (truncatedCompareTo)
                {
                    case -1:
                    {
                        bizDataCodeAndDateMap.put(bizDataCode, newExpiryDate);
                        break;
                    }
                    case 1:
                    {
                        newExpiryDate = DateUtils.addDays(originalExpiryDate,1);
                        bizDataCodeAndDateMap.put(bizDataCode, newExpiryDate);
                        break;
                    }
                    // A request equal to the current date at hour precision adds no entry for that
                    // code.
                    default:
                        break;
                }
            }
        }
        return bizDataCodeAndDateMap;
    }

    /**
     * 金额类型项目值的币种精度校验
     *
     * @param view
     * @param value
     * @param currencyValue
     * @param fieldKey
     * @param rowIndex
     */
    private static void checkAmountValuePrecision(IFormView view,String value,DynamicObject currencyValue,String fieldKey,int rowIndex) {
        // 如果未填写业务项，不予校验
        if (SWCStringUtils.isEmpty(value)) {
            // An empty value is left as it is, so changing the currency on a row with no amount
            // does nothing.
            return;
        }

        // 判断是否会抛错
        BigDecimal decimalValue;
        try {
            decimalValue = new BigDecimal(value);

            // 储存修改为字符串形式，避免显示为科学计数法
            view.getModel().setValue(fieldKey, decimalValue.toPlainString(), rowIndex);

        } catch (Exception e) {
            // A value that is not a number is cleared and reported; the precision check is not
            // reached.
            view.getModel().setValue(fieldKey, null, rowIndex);
            view.showErrorNotification(
                ResManager.loadKDString("数据不符合业务项目“数据类型”要求。", "BizDataBillEntryCheckingHelper_8",
                    "swc-hpdi-business", new Object[0]));
            return;
        }
        // 如果是金额判断（币种）位数
        int precision = decimalValue.scale();
        // 控制小数位为币种的小数位数
        int amtPrecision = currencyValue.getInt("amtprecision");
        // For example, a currency with 2 decimals and the amount "1.005" give 2 < 3, so the value
        // is reported and left unformatted.
        if (amtPrecision < precision) {
            view.showErrorNotification(MessageFormat.format(
                ResManager.loadKDString("金额类型项目值需控制在对应币种的币种精度范围{0}内。", "BizDataBillEntryCheckingHelper_26",
                    "swc-hpdi-business", new Object[0]),
                amtPrecision));
            return;
        }
        // 精度控制: 如果精度不足，则补“0”; 如果精度过多，则保留规定位数
        DecimalFormat decimalFormat =
            new DecimalFormat(new BigDecimal(INITPRECISION).setScale(amtPrecision).toPlainString());
        // A value that passes is padded to the currency's decimals, for example "12.5" becomes
        // "12.50".
        view.getModel().setValue(fieldKey, decimalFormat.format(decimalValue), rowIndex);

    }
    
    /**
     * 获取横表业务项目是否为循环项
     *
     * @param view   视图
     * @return
     */
    private static Boolean getHorizontalBizItemCycle(IFormView view) {
        Boolean cycle = Boolean.FALSE;
        // The page cache stores the flag as text, so it is parsed back with Boolean.parseBoolean
        // on later calls.
        String bizItemCycle = view.getPageCache().get("bizitem.cycle");
        if (null != bizItemCycle) {
            cycle = Boolean.parseBoolean(bizItemCycle);
        } else {
            DynamicObject bizItemGroupObj = view.getModel().getDataEntity().getDynamicObject("bizitemgroup");
            //根据业务项目组获取业务项目组json数据
            Map<String, Object> bizItemGroupMap = BizDataHelper.getBizItemGroupMapById(bizItemGroupObj);
            // The group data holds a "result" list whose first element carries a "bizitem" list;
            // the first item's "cycle" flag stands for the whole horizontal bill.
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) bizItemGroupMap.get("result");
            // If the group or its item list is empty, the result is false and nothing is cached,
            // so the lookup runs again on the next call.
            if (CollectionUtils.isEmpty(resultList)) {
                return cycle;
            }
            //取第一个业务项目的循环标识
            List<Map<String, Object>> itemList = (List<Map<String, Object>>) resultList.get(0).get("bizitem");
            if (CollectionUtils.isEmpty(itemList)) {
                return cycle;
            }
            cycle = MapUtils.getBoolean(itemList.get(0), "cycle");
            // Caching the flag makes later edits on this page skip the item group lookup.
            view.getPageCache().put("bizitem.cycle", String.valueOf(cycle));
        }
        return cycle;
    }
}
