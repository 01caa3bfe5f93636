/*
 * Exercises the bill-level and entry-level check helpers against an in-memory ORM store that is
 * cleared before each test, with a context bound and a March 2024 pay period saved. Helper methods
 * build an unsaved bill whose item-group template lists the given items, append entry rows to the
 * view's model, and wrap a row in a ChangeData that the check methods take. Each test calls a
 * check with a candidate value, then inspects the return value, the row's stored value, the last
 * error notification, or the returned map of messages keyed by business data code. Within a test
 * the order of steps matters, because later assertions build on rows, saved records and
 * notifications left by earlier calls.
 */
package kd.swc.hpdi.business.helper;

import static kd.swc.hpdi.example.MessageFlowExample.bindContext;
import static kd.swc.hpdi.example.MessageFlowExample.create;
import static kd.swc.hpdi.example.MessageFlowExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plain.PlainFormView;
import kd.bos.orm.ORM;

/** The business-data bill checks, driven through the plain form view as the bill's form does. */
class BizDataBillCheckTest {

    /**
     * Saved in setUp and set as the bill's calperiod by view(), so the effective-date checks
     * compare against 2024-03-01..2024-03-31, the range that appears in the expected period
     * message.
     */
    private DynamicObject period;

    @BeforeEach
    void setUp() {
        // Clearing first stops records saved by one test, such as the submitted data of the cycle
        // checks, from showing up in another test's queries.
        ORM.clearAll();
        bindContext();
        period = save(create("hsbs_calperiod", "name", "2024-03", "startdate", d("2024-03-01"),
            "enddate", d("2024-03-31")));
    }

    /**
     * Parses yyyy-MM-dd in the default time zone and turns a parse failure into an unchecked
     * exception, so callers need no throws clause; the relation test imports it statically too.
     */
    static Date d(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The datatype is set after create so it is stored as a long whatever the varargs hold; the
     * item is saved so rows and template entries can reference it.
     */
    private static DynamicObject item(long dataType, Object... nameValues) {
        DynamicObject item = create("hpdi_bizitem", nameValues);
        item.set("datatype", dataType);
        return save(item);
    }

    /** The bill of the view: its template holds the items (with the submit window on the first). */
    private PlainFormView view(DynamicObject... items) {
        // Template rows follow the order of items, so in the value test get(0) and get(2) address
        // the first and third items' template rows.
        DynamicObject group = create("hpdi_bizitemgroup", "number", "G1");
        for (DynamicObject item : items) {
            group.getDynamicObjectCollection("entryentity").addNew().set("bizitem", item);
        }
        // Every field named in the required-fields tip is filled, so checkAndSaveBaseData passes
        // on a fresh view; the bill itself is not saved here.
        return new PlainFormView(create("hpdi_bizdatabill", "billno", "B1", "billname", "Bill", "billtype", "1",
            "billstatus", "A", "adminorg", 10L, "bizitemgroup", save(group), "calperiod", period));
    }

    /**
     * The fixed empposorgrel 101 matches the person used by the other bill's entry and the
     * submitted data in the cycle test, which is what makes those records collide with the edited
     * row; name/value pairs are applied in order.
     */
    private static DynamicObject row(PlainFormView view, DynamicObject item, Object... nameValues) {
        DynamicObject row = view.getModel().getDataEntity().getDynamicObjectCollection("entryentity").addNew();
        row.set("bizitem", item);
        row.set("empposorgrel", 101L);
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    /**
     * Indexes all entry rows rather than the shown page, and passes no old or new value, so the
     * checks read the candidate value from their own argument.
     */
    private static ChangeData change(PlainFormView view, int rowIndex) {
        return new ChangeData(view.getModel().getAllEntryRows("entryentity").get(rowIndex), rowIndex, null, null);
    }

    /**
     * Takes the newest error notification; it throws if no error has been raised yet.
     */
    private static String lastError(PlainFormView view) {
        return view.errorNotifications.get(view.errorNotifications.size() - 1);
    }

    @Test
    void checkAndSaveBaseDataSavesThenModifiesOrTipsAndCancels() {
        PlainFormView view = view();
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs("donothing");
        // The first call returns true after invoking save and then modify, which leaves the bill
        // queryable from the store by its primary key.
        assertTrue(BizDataBillHelper.checkAndSaveBaseData(view, args));
        assertEquals(Arrays.asList("save", "modify"), view.invokedOperations);
        DynamicObject stored = ORM.create().queryOne("hpdi_bizdatabill", view.getModel().getDataEntity().getPkValue());
        assertEquals("Bill", stored.getString("billname"));
        assertFalse(args.isCancel());

        // Type 2 needs no period; type 1 does.
        view.getModel().getDataEntity().set("calperiod", null);
        view.getModel().getDataEntity().set("billtype", "2");
        assertTrue(BizDataBillHelper.checkAndSaveBaseData(view, args));
        view.getModel().getDataEntity().set("billtype", "1");
        // With type 1 and no period the check fails, cancels the args and shows one tip listing
        // the required fields; no operation runs, so the count stays at 4 (two from the first call
        // and two from the type-2 call).
        assertFalse(BizDataBillHelper.checkAndSaveBaseData(view, args));
        assertTrue(args.isCancel());
        assertEquals(Arrays.asList("请填写“单据编号”、“单据名称”、“行政组织”、“业务数据模板”、“薪资期间”。"), view.tipNotifications);
        assertEquals(4, view.invokedOperations.size());
    }

    @Test
    void checkValueNormalisesTheEditedCellOfTheShownPage() {
        // The scale limit of 2 is why "1E+2" is expected back as "100.00" once it is accepted.
        DynamicObject number = item(1010L, "scalelimit", "2", "isminvalnull", true, "ismaxvalnull", true);
        PlainFormView view = view(number);
        for (int i = 0; i < 4; i++) {
            row(view, number, "value", "1E+" + i);
        }
        // After the page is set, editing row 3 rewrites only that cell; row 1 keeps its raw "1E+1"
        // text, and no error is raised.
        view.setEntryPage("entryentity", 2, 2);
        assertTrue(BizDataBillEntryCheckingHelper.checkValue(view, change(view, 3), "1E+2", "value"));
        assertEquals("100.00", view.getModel().getAllEntryRows("entryentity").get(3).getString("value"));
        assertEquals("1E+1", view.getModel().getAllEntryRows("entryentity").get(1).getString("value"));
        assertTrue(view.errorNotifications.isEmpty());
    }

    @Test
    void checkValueRejectsValuesOutsideTheItemRules() {
        // The item allows up to 900, but the template row caps submission at 500, and the expected
        // message reports 500.00, so the template's tighter limit is the one applied.
        DynamicObject number = item(1010L, "scalelimit", "2", "isminvalnull", true, "maxvalue", 900);
        DynamicObject currency = save(create("bd_currency", "amtprecision", 2));
        DynamicObject amount = item(1020L);
        amount.getDynamicObjectCollection("currency").addNew().set("fbasedataid", currency);
        DynamicObject date = item(1050L, "earliestdate", d("2024-01-01"));
        DynamicObject text = item(1030L, "datalength", 3);
        PlainFormView view = view(number, amount, date, text);
        DynamicObject group = view.getModel().getDataEntity().getDynamicObject("bizitemgroup");
        // Template row 0 belongs to the number item and row 2 to the date item, following the
        // order passed to view().
        group.getDynamicObjectCollection("entryentity").get(0).set("submitmaxvalue", 500);
        group.getDynamicObjectCollection("entryentity").get(2).set("submitenddate", d("2024-06-30"));
        row(view, number);
        row(view, amount, "currency", currency);
        row(view, date);
        row(view, text);
        // The fifth row has no item, which checkValue rejects.
        row(view, null);
        DynamicObject numberRow = view.getModel().getAllEntryRows("entryentity").get(0);

        // 1.234 has three decimals, one more than the scale limit of 2.
        assertFalse(BizDataBillEntryCheckingHelper.checkValue(view, change(view, 0), "1.234", "value"));
        assertEquals("项目值小数位数需控制在“2”内。", lastError(view));
        assertFalse(BizDataBillEntryCheckingHelper.checkValue(view, change(view, 0), "501", "value"));
        assertEquals("项目值不符合最大输入值“500.00”的要求。", lastError(view));
        // Non-numeric text fails the data-type check, and the null value afterwards shows that
        // none of the rejected inputs was written to the row.
        assertFalse(BizDataBillEntryCheckingHelper.checkValue(view, change(view, 0), "12a", "value"));
        assertEquals("数据不符合业务项目“数据类型”要求。", lastError(view));
        assertNull(numberRow.get("value"));
        // 1.005 has three decimals, beyond the currency's amtprecision of 2; 12.5 fits and is
        // padded to 12.50.
        assertFalse(BizDataBillEntryCheckingHelper.checkValue(view, change(view, 1), "1.005", "value"));
        assertEquals("项目值需控制在对应币种的币种精度范围2内。", lastError(view));
        assertTrue(BizDataBillEntryCheckingHelper.checkValue(view, change(view, 1), "12.5", "value"));
        assertEquals("12.50", view.getModel().getAllEntryRows("entryentity").get(1).getString("value"));
        // A freshly saved currency is not in the item's currency list, so even a whole amount is
        // rejected.
        view.getModel().getAllEntryRows("entryentity").get(1).set("currency", save(create("bd_currency")));
        assertFalse(BizDataBillEntryCheckingHelper.checkValue(view, change(view, 1), "12", "value"));
        assertEquals("金额类型的项目币种需要在业务项目规定的币种范围内。", lastError(view));
        // A one-digit month and the non-existent date 30 February both fail with the same format
        // message, so parsing is strict.
        assertFalse(BizDataBillEntryCheckingHelper.checkValue(view, change(view, 2), "2024-3-05", "value"));
        assertEquals("数据不符合业务项目“数据类型”要求，日期格式应为：yyyy-MM-dd。", lastError(view));
        assertFalse(BizDataBillEntryCheckingHelper.checkValue(view, change(view, 2), "2024-02-30", "value"));
        assertEquals("数据不符合业务项目“数据类型”要求，日期格式应为：yyyy-MM-dd。", lastError(view));
        // July 1 falls after the template's submitenddate of June 30, and the message shows the
        // item's earliest date combined with the template end date as the range.
        assertFalse(BizDataBillEntryCheckingHelper.checkValue(view, change(view, 2), "2024-07-01", "value"));
        assertEquals("项目值应符合最早最晚日期要求（2024-01-01~2024-06-30）。", lastError(view));
        // Four characters exceed the item's datalength of 3.
        assertFalse(BizDataBillEntryCheckingHelper.checkValue(view, change(view, 3), "abcd", "value"));
        assertEquals("项目值长度应符合业务项目数据长度要求（3）。", lastError(view));
        // Across the whole test, the only view update recorded is one refresh of the entry grid.
        assertFalse(BizDataBillEntryCheckingHelper.checkValue(view, change(view, 4), "1", "value"));
        assertEquals(Arrays.asList("entryentity"), view.updatedViews);
    }

    @Test
    void checkCurrencyPrecisionPadsOrRejectsTheAmounts() {
        // In the vertical layout the amount sits in the row's value field, and 3.1 is padded to
        // the currency's precision of 2; the currency does not need to be saved.
        DynamicObject amount = item(1020L);
        PlainFormView view = view(amount);
        DynamicObject currency = create("bd_currency", "amtprecision", 2);
        DynamicObject vertical = row(view, amount, "value", "3.1");
        BizDataBillEntryCheckingHelper.checkCurrencyPrecision(view, change(view, 0), currency);
        assertEquals("3.10", vertical.getString("value"));

        // In the horizontal layout each amount item has its own column named bizitem_<id>, listed
        // as a JSON array in the page cache. A value with more decimals than the precision, here
        // 3.125, is left unchanged and one error is raised.
        String column = "bizitem_" + amount.getLong("id");
        view.getModel().getDataEntity().getDynamicObject("bizitemgroup").set("ishorizontal", true);
        view.getPageCache().put("amountBizItemFields", "[\"" + column + "\"]");
        DynamicObject horizontal = row(view, null, column, "3.125");
        BizDataBillEntryCheckingHelper.checkCurrencyPrecision(view, change(view, 1), currency);
        assertEquals("3.125", horizontal.getString(column));
        assertEquals(Arrays.asList("金额类型项目值需控制在对应币种的币种精度范围2内。"), view.errorNotifications);
    }

    @Test
    void checkEffectiveAndExpiryDatesKeepPeriodOrderAndCycleRules() {
        // Row 0 is a non-cycle item expiring 03-20, row 1 a cycle item expiring 02-10, and row 2 a
        // cycle item with no dates, which is used against other records.
        DynamicObject plain = item(1010L, "cycle", false);
        DynamicObject cycle = item(1010L, "cycle", true);
        PlainFormView view = view(plain, cycle);
        row(view, plain, "expirydate", d("2024-03-20"));
        row(view, cycle, "expirydate", d("2024-02-10"));
        row(view, cycle);
        // 03-05 is inside the period and before the expiry, so it passes; 02-15 lies before the
        // period start and fails with the period range message.
        assertTrue(BizDataBillEntryCheckingHelper.checkEffectiveDate(view, change(view, 0), d("2024-03-05")));
        assertFalse(BizDataBillEntryCheckingHelper.checkEffectiveDate(view, change(view, 0), d("2024-02-15")));
        assertEquals("“生效日期”需在薪资期间内“[2024-03-01~2024-03-31]”。", lastError(view));
        // 03-21 is one day after the row's 03-20 expiry.
        assertFalse(BizDataBillEntryCheckingHelper.checkEffectiveDate(view, change(view, 0), d("2024-03-21")));
        assertEquals("“生效日期”需小于等于“失效日期”。", lastError(view));
        // A cycle item may start before the period, but not after its expiry date.
        assertFalse(BizDataBillEntryCheckingHelper.checkEffectiveDate(view, change(view, 1), d("2024-02-15")));
        assertEquals("“生效日期”需小于等于“失效日期”。", lastError(view));

        // Another bill's later row of the cycle item fails, with no submitted data too.
        DynamicObject other = save(create("hpdi_bizdatabill", "billno", "B2", "billstatus", "A"));
        // The other bill's entry shares person 101 and the cycle item with row 2, which is what
        // brings it into the check.
        DynamicObject otherEntry = create("hpdi_bizdatabillent", "bizdatacode", "BD2", "bizdatabill", other,
            "empposorgrel", 101L);
        otherEntry.getDynamicObjectCollection("entryentity").addNew().set("bizitem", cycle);
        otherEntry.getDynamicObjectCollection("entryentity").get(0).set("effectivedate", d("2024-03-05"));
        save(otherEntry);
        // The other row starts on the same day as the edited date, so an equal date also fails;
        // the message names bill B2, code BD2 and its date.
        assertFalse(BizDataBillEntryCheckingHelper.checkEffectiveDate(view, change(view, 2), d("2024-03-05")));
        assertEquals("针对同一人员任职同一循环项的业务数据，不能在最新业务数据的生效日期前，或生失效日期中间插入。"
            + "单据编号：B2，业务数据识别号BD2，生效日期2024-03-05。", lastError(view));
        // Submitted data of the cycle item after the edited date fails, and another bill's later row too.
        save(create("hpdi_bizdata", "bizdatacode", "BD1", "bizitem", cycle, "empposorgrel", 101L,
            "effectivedate", d("2024-03-10"), "bizdatastatus", "1"));
        // Once BD1 (effective 03-10) exists next to BD2 (03-05), BD1 is the one reported; after
        // BD2 moves to 03-20 it is reported instead, so the message names the record with the
        // latest effective date.
        assertFalse(BizDataBillEntryCheckingHelper.checkEffectiveDate(view, change(view, 2), d("2024-03-05")));
        assertEquals("针对同一人员任职同一循环项的业务数据，不能在最新业务数据的生效日期前，或生失效日期中间插入。"
            + "业务数据识别号BD1，生效日期2024-03-10。", lastError(view));
        otherEntry.getDynamicObjectCollection("entryentity").get(0).set("effectivedate", d("2024-03-20"));
        save(otherEntry);
        assertFalse(BizDataBillEntryCheckingHelper.checkEffectiveDate(view, change(view, 2), d("2024-03-05")));
        assertEquals("针对同一人员任职同一循环项的业务数据，不能在最新业务数据的生效日期前，或生失效日期中间插入。"
            + "单据编号：B2，业务数据识别号BD2，生效日期2024-03-20。", lastError(view));

        // The expiry check first requires the row to have an effective date.
        assertFalse(BizDataBillEntryCheckingHelper.checkExpiryDate(view, change(view, 2), d("2024-03-31")));
        assertEquals("请选择“生效日期”。", lastError(view));
        view.getModel().getAllEntryRows("entryentity").get(2).set("effectivedate", d("2024-03-05"));
        // An expiry equal to the effective date is accepted, and one day earlier is rejected.
        assertTrue(BizDataBillEntryCheckingHelper.checkExpiryDate(view, change(view, 2), d("2024-03-05")));
        assertFalse(BizDataBillEntryCheckingHelper.checkExpiryDate(view, change(view, 2), d("2024-03-04")));
        assertEquals("“生效日期”需小于等于“失效日期”。", lastError(view));
    }

    /**
     * Builds an unsaved bill entry with one detail row, so the update check reads the effective
     * and expiry dates from the detail and the new expiry from the entry.
     */
    private static DynamicObject billEntry(String code, String effective, String expiry, String update) {
        DynamicObject entry = create("hpdi_bizdatabillent", "bizdatacode", code, "updateexpirydate", d(update));
        DynamicObject detail = entry.getDynamicObjectCollection("entryentity").addNew();
        detail.set("effectivedate", d(effective));
        detail.set("expirydate", d(expiry));
        return entry;
    }

    /**
     * Saves submitted data with status "1". When usedPeriodEnd is given, it also saves a period
     * named P-<code> ending on that date and links it as the period already used by payroll.
     */
    private static void submitted(String code, String expiry, String usedPeriodEnd) {
        DynamicObject used = usedPeriodEnd == null ? null
            : save(create("hsbs_calperiod", "name", "P-" + code, "enddate", d(usedPeriodEnd)));
        save(create("hpdi_bizdata", "bizdatacode", code, "bizdatastatus", "1", "expirydate",
            expiry == null ? null : d(expiry), "calperiod", used));
    }

    @Test
    void checkUpdateExpiryDateReportsRowsAndPayrollUsedPeriods() {
        // E3 has been used up to 05-31 and E4 up to 03-31.
        submitted("E3", null, "2024-05-31");
        submitted("E4", null, "2024-03-31");
        List<DynamicObject> entries = Arrays.asList(billEntry("E1", "2024-02-01", "2024-06-30", "2024-06-30"),
            billEntry("E2", "2024-02-01", "2024-06-30", "2024-01-01"),
            billEntry("E3", "2024-02-01", "2024-12-31", "2024-04-30"),
            billEntry("E4", "2024-02-01", "2024-03-31", "2024-06-30"));
        // E1's update equals its expiry, E2's update 01-01 precedes its effective date 02-01, and
        // E3's 04-30 does not pass its used period end 05-31. E4 changes to 06-30, after its 03-31
        // end, so it has no entry and the map holds 3 keys. Row numbers in the messages are
        // 1-based list positions.
        Map<String, Map<String, Object>> result = BizDataBillEntryCheckingHelper.checkUpdateExpiryDate(null, entries, "1");
        assertEquals(3, result.size());
        assertEquals("“业务数据分录”第1行，失效日期未发生变化，请核实。", result.get("E1").get("key_result_error_msg"));
        assertEquals("“业务数据分录”第2行，更新失效日期需晚于生效日期。", result.get("E2").get("key_result_error_msg"));
        assertEquals("更新失效日期需晚于原业务数据已使用的日期区间（开始时间：P-E3，结束日期：2024-05-31）。",
            result.get("E3").get("key_result_error_msg"));
        assertEquals(4, entries.size());
    }

    @Test
    void checkUpdateExpiryDateOfUedDataRunsThePreAndReliabilityFilters() {
        // U1 has no stored record and gets the status/permission message. U2's stored expiry 08-31
        // differs from the passed 06-30, so another operation is taken to have updated it. U3
        // matches the stored record but lacks an update date. fine shares code U3, carries an
        // update date and yields an empty map.
        submitted("U2", "2024-08-31", null);
        submitted("U3", "2024-06-30", null);
        DynamicObject unknown = create("hpdi_bizdata", "bizdatacode", "U1", "expirydate", d("2024-06-30"));
        unknown.set("updateexpirydate", d("2024-07-31"));
        DynamicObject changed = create("hpdi_bizdata", "bizdatacode", "U2", "expirydate", d("2024-06-30"));
        changed.set("updateexpirydate", d("2024-07-31"));
        DynamicObject noDate = create("hpdi_bizdata", "bizdatacode", "U3", "expirydate", d("2024-06-30"));
        DynamicObject fine = create("hpdi_bizdata", "bizdatacode", "U3", "expirydate", d("2024-06-30"));
        Map<String, Map<String, Object>> result = BizDataBillEntryCheckingHelper.checkUpdateExpiryDate(null,
            Arrays.asList(unknown, changed, noDate), "2");
        assertEquals("业务数据需为“已推送算薪”状态，且需在您的权限范围内。", result.get("U1").get("key_result_error_msg"));
        assertEquals("业务数据已被其他操作更新失效日期。", result.get("U2").get("key_result_error_msg"));
        assertEquals("必录项未录入：更新失效日期", result.get("U3").get("key_result_error_msg"));
        fine.set("updateexpirydate", d("2024-07-31"));
        assertTrue(BizDataBillEntryCheckingHelper.checkUpdateExpiryDate(null, Arrays.asList(fine), "2").isEmpty());
    }
}
