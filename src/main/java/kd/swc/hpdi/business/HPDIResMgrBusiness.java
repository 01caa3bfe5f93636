/*
 * Supplies the module's user-facing texts as static strings. Each one is looked up with
 * ResManager.loadKDString from a resource key and a project, with a Chinese default text. Methods
 * without parameters return the looked-up text as it is. Methods with parameters fill its
 * placeholders in one of three ways: by passing the arguments on to loadKDString, by running
 * MessageFormat.format on the looked-up text, or by using String.format with positional
 * specifiers. The class keeps no state, so the methods can be called in any order, and each call
 * goes back to loadKDString.
 */
package kd.swc.hpdi.business;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * All members are static. The key and project passed with each default text pick which resource
 * entry the lookup uses, so editing only the Chinese default text does not change any existing
 * translation.
 */
public class HPDIResMgrBusiness {

    /**
     * The property name goes to loadKDString as an extra argument, for the {0} of the text, rather
     * than being formatted here. The value is passed on unchanged, null included.
     */
    public static String getMsgOfMustInput(String propName) {
        return ResManager.loadKDString("必录项未录入：{0}", "HPDIResMgrBusiness_0", "swc-hpdi-business",
            new Object[] {propName});
        // 必录项未录入：{0}
    }

    public static String getMsgOfItemRequired() {
        return ResManager.loadKDString("业务项目“编码”和“名称”必填一项。", "BatchBizDataImportSheetHandler_0", "swc-hpdi-business");
        // 业务项目“编码”和“名称”必填一项。
    }

    public static String getMsgOfItemNotExist() {
        return ResManager.loadKDString("当前业务数据模板中不存在该业务项目。", "DescManagerOfBusiness_1", "swc-hpdi-business");
        // 当前业务数据模板中不存在该业务项目。
    }

    /**
     * MessageFormat.format fills {0} of the looked-up text with itemName. A null itemName appears
     * as the word null.
     */
    public static String getMsgOfBizItemNotValid(String itemName) {
        return MessageFormat.format(ResManager.loadKDString("项目“{0}”不是有效状态。", "BizItemFilter_7", "swc-hpdi-business"),
            itemName);
        // 项目“{0}”不是有效状态。
    }

    /**
     * Uses String.format with positional specifiers, so periodName always lands in %1$s and
     * endDate in %2$s, even if a translation swaps their order. Braced placeholders such as {0}
     * would not be filled by this call.
     */
    public static String getMsgOfUpdateExpiryDateLaterThanPeriod(String periodName, String endDate) {
        return String.format(
            ResManager.loadKDString("更新失效日期需晚于原业务数据已使用的日期区间（开始时间：%1$s，结束日期：%2$s）。", "DescManagerOfBusiness_2", "swc-hpdi-business"),
            periodName, endDate);
        // 更新失效日期需晚于原业务数据已使用的日期区间（开始时间：%1$s，结束日期：%2$s）。
    }

    public static String getMsgOfQueryPayNodeTimeException() {
        return ResManager.loadKDString("查询cod接口失败", "DescManagerOfBusiness_3", "swc-hpdi-business");
        // 查询cod接口失败
    }

    public static String getMsgOfNoPermission() {
        return ResManager.loadKDString("业务数据需为“已推送算薪”状态，且需在您的权限范围内。", "DescManagerOfBusiness_4", "swc-hpdi-business");
        // 业务数据需为“已推送算薪”状态，且需在您的权限范围内。
    }

    public static String getMsgOfNotFoundPersonInfo() {
        return ResManager.loadKDString("未找到符合条件的人员任职，或不在您的权限范围内。", "DescManagerOfBusiness_5", "swc-hpdi-business");
        // 未找到符合条件的人员任职，或不在您的权限范围内。
    }

    public static String getMsgOfFoundMultiplePersonInfo() {
        return ResManager.loadKDString("找到多个符合条件的人员任职，请补充更多人员任职信息。", "DescManagerOfBusiness_6", "swc-hpdi-business");
        // 找到多个符合条件的人员任职，请补充更多人员任职信息。
    }

    public static String getMsgOfAdminOrgNoPermission() {
        return ResManager.loadKDString("人员任职行政组织不在您的权限范围内。", "DescManagerOfBusiness_7", "swc-hpdi-business");
        // 人员任职行政组织不在您的权限范围内。
    }

    public static String getMsgOfQuerySalaryPeriodException() {
        return ResManager.loadKDString("查询期间信息接口失败", "BizDataCommonFilter_0", "swc-hpdi-business");
        // 查询期间信息接口失败
    }

    public static String getMsgOfExpiryDateUnchanged() {
        return ResManager.loadKDString("“失效日期”无变化，请检查。", "BizDataBillEntryCheckingHelper_0", "swc-hpdi-business");
        // “失效日期”无变化，请检查。
    }

    public static String getMsgOfNeedLaterThanEffectiveDate() {
        return ResManager.loadKDString("更新失效日期必须晚于生效日期。", "BizDataBillEntryCheckingHelper_1", "swc-hpdi-business");
        // 更新失效日期必须晚于生效日期。
    }

    /**
     * Row-specific overload of the message above. The index is passed to loadKDString for {0}
     * exactly as received, so the caller decides whether rows count from zero or from one.
     */
    public static String getMsgOfExpiryDateUnchanged(int index) {
        return ResManager.loadKDString("“业务数据分录”第{0}行，失效日期未发生变化，请核实。", "BizDataBillEntryCheckingHelper_2", "swc-hpdi-business",
            index);
        // “业务数据分录”第{0}行，失效日期未发生变化，请核实。
    }

    /**
     * Follows the same pattern as the preceding overload, but for the rule that the new expiry
     * date must come after the effective date.
     */
    public static String getMsgOfNeedLaterThanEffectiveDate(int index) {
        return ResManager.loadKDString("“业务数据分录”第{0}行，更新失效日期需晚于生效日期。", "BizDataBillEntryCheckingHelper_3",
            "swc-hpdi-business", index);
        // “业务数据分录”第{0}行，更新失效日期需晚于生效日期。
    }

    /**
     * Looked up under the swc-hpdi-formplugin project instead of swc-hpdi-business, so its
     * translation is resolved with that project's resources.
     */
    public static String getMsgOfItemNeedHasOneValue() {
        return ResManager.loadKDString("各业务项目的值解析均为空，请至少填写一项。", "BizDataBillEntryImportHelper_0", "swc-hpdi-formplugin");
        // 各业务项目的值解析均为空，请至少填写一项。
    }

    public static String getMsgOfRollbackConfirm() {
        return ResManager.loadKDString("撤回确认", "BizDataRollBackHelper_11", "swc-hpdi-business");
        // 撤回确认
    }

    /**
     * MessageFormat formats the Integer counts with the locale's digit grouping, so an allCount of
     * 1234 appears as 1,234, and a null count prints as null. Nothing here checks that
     * successCount plus errorCount equals allCount.
     */
    public static String getMsgOfRollbackResult(Integer allCount, Integer successCount, Integer errorCount) {
        return MessageFormat.format(ResManager.loadKDString("共{0}条数据，撤回成功{1}条，失败{2}条；", "BizDataRollBackHelper_5", "swc-hpdi-business"), allCount, successCount,
            errorCount);
        // 共{0}条数据，撤回成功{1}条，失败{2}条；
    }

    public static String getMsgOfRollbackSuccess() {
        return ResManager.loadKDString("撤回成功", "BizDataRollBackHelper_6", "swc-hpdi-business");
        // 撤回成功
    }

    /**
     * The code fills {0} and the error text fills {1}, in that order. errorMsg is inserted word
     * for word after the comma.
     */
    public static String getMsgOfRollbackFailure(String bizDataCode, String errorMsg) {
        return MessageFormat.format(ResManager.loadKDString("{0}撤回失败，{1}", "BizDataRollBackHelper_10", "swc-hpdi-business"), bizDataCode, errorMsg);
        // {0}撤回失败，{1}
    }

    public static String getMsgOfRollback() {
        return ResManager.loadKDString("撤回", "BizDataRollBackHelper_7", "swc-hpdi-business");
        // 撤回
    }

    /**
     * Both variants put the identifier into {0}. Only the resource key differs between the success
     * text and the failure text that follows.
     */
    public static String getMsgOfRollbackSuccessAssign(String code) {
        return MessageFormat.format(ResManager.loadKDString("业务数据识别号“{0}”撤回成功。", "BizDataRollBackHelper_8", "swc-hpdi-business"), code);
        // 业务数据识别号“{0}”撤回成功。
    }

    public static String getMsgOfRollbackFailureAssign(String code) {
        return MessageFormat.format(ResManager.loadKDString("业务数据识别号“{0}”撤回失败。", "BizDataRollBackHelper_9", "swc-hpdi-business"), code);
        // 业务数据识别号“{0}”撤回失败。
    }

    /**
     * time arrives as an already formatted string, so it shows exactly as the caller produced it.
     * MessageFormat does not reformat it as a date.
     */
    public static String getMsgOfRollbackFailurePrevious(String bizDataCode, String time) {
        return MessageFormat.format(
            ResManager.loadKDString("前置业务数据{0}撤回失败，前置数据推送算薪时间{1}。", "BizDataRollBackHelper_0", "swc-hpdi-business"), bizDataCode, time);
        // 前置业务数据{0}撤回失败，前置数据推送算薪时间{1}。
    }

    /**
     * Carries only the code, with no reason attached. The next method uses the same code slot but
     * adds a fixed reason about updating related data.
     */
    public static String getMsgOfRollbackFailure1(String bizDataCode) {
        return MessageFormat.format(ResManager.loadKDString("{0}撤回失败", "BizDataRollBackHelper_4", "swc-hpdi-business"), bizDataCode);
        // {0}撤回失败
    }

    public static String getMsgOfRollbackFailureUpdate(String bizDataCode) {
        return MessageFormat.format(ResManager.loadKDString("{0}撤回失败,更新关联业务数据失败。", "BizDataRollBackHelper_1", "swc-hpdi-business"), bizDataCode);
        // {0}撤回失败,更新关联业务数据失败。
    }

    public static String getMsgOfBizItemHasChanged() {
        return ResManager.loadKDString("业务数据模板业务项目构成发生改变，请重新进入。", "BizDataBillEntryHelper_0", "swc-hpdi-business");
        // 业务数据模板业务项目构成发生改变，请重新进入。
    }

    /**
     * rowNum is an int, so MessageFormat groups large values by locale; for example, row 1000
     * appears as 1,000.
     */
    public static String getMsgOfSelectBizItemInvalid(int rowNum) {
        return MessageFormat.format(
            ResManager.loadKDString("”业务数据”第{0}行，业务数据模板业务项目构成发生改变，请重新选择业务项目。", "BizDataBillEntryHelper_1", "swc-hpdi-business"),
            rowNum);
        // ”业务数据”第{0}行，业务数据模板业务项目构成发生改变，请重新选择业务项目。
    }

    public static String getMsgOfEntryNotFillInBizItem(int rowNum) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，至少填写一个业务项目，请按要求填写。", "BizDataBillEntryHelper_2", "swc-hpdi-business"),
            rowNum);
        // “业务数据”第{0}行，至少填写一个业务项目，请按要求填写。
    }

    public static String getMsgOfBizDataDimNoPerm() {
        return ResManager.loadKDString("“提报维度”不在您的权限范围内。", "DescManagerOfBusiness_8", "swc-hpdi-business");
        // “提报维度”不在您的权限范围内。
    }

    public static String getMsgOfBizDataDimDiffOrg() {
        return ResManager.loadKDString("“提报维度”与单据的算发薪管理组织不一致。", "DescManagerOfBusiness_9", "swc-hpdi-business");
        // “提报维度”与单据的算发薪管理组织不一致。
    }

    public static String getMsgOfBizItemNoPerm() {
        return ResManager.loadKDString("业务项目在提报申请单的算发薪管理组织下不可使用。", "DescManagerOfBusiness_10", "swc-hpdi-business");
        // 业务项目在提报申请单的算发薪管理组织下不可使用。
    }

    public static String getMsgOfNoBizDataDim() {
        return ResManager.loadKDString("使用“自定义维度”推送算薪，需填写“提报维度”。", "AddTransSalaryService_0", "swc-hpdi-business");
        // 使用“自定义维度”推送算薪，需填写“提报维度”。
    }

    public static String getMsgOfInvokeItfFail() {
        return ResManager.loadKDString("服务异常，调用匹配薪资档案接口失败，请联系管理员。", "AddTransSalaryService_1", "swc-hpdi-business");
        // 服务异常，调用匹配薪资档案接口失败，请联系管理员。
    }

    /**
     * A plain text with no placeholders, returned exactly as looked up.
     */
    public static String getMsgOfExpiryDateHasChanged() {
        return ResManager.loadKDString("业务数据已被其他操作更新失效日期。", "BizDataRollBackHelper_12", "swc-hpdi-business");
        // 业务数据已被其他操作更新失效日期。
    }

    public static String getTitleOfWithdrawOrReject() {
        // Returned unformatted: the text still contains {0}, and nothing in this class substitutes
        // it.
        return ResManager.loadKDString("业务数据{0}处理提醒", "BizDataMessageHelper_0", "swc-hpdi-business");
        // 业务数据{0}处理提醒
    }

    public static String getMsgOfWithdrawOrReject() {
        // Also returned with {0} and {1} still in place. Substitution has to happen wherever the
        // text is used.
        return ResManager.loadKDString("您提报的【{0}】的业务数据被{1}，请及时处理。", "BizDataMessageHelper_1", "swc-hpdi-business");
        // 您提报的【{0}】的业务数据被{1}，请及时处理。
    }

    public static String getMsgOfReject() {
        // A single word with no placeholders, returned as looked up. The same holds for the
        // discard, sending and processing texts that follow.
        return ResManager.loadKDString("驳回", "BizDataMessageHelper_2", "swc-hpdi-business");
        // 驳回
    }

    public static String getMsgOfDiscard() {
        return ResManager.loadKDString("废弃", "BizDataMessageHelper_3", "swc-hpdi-business");
        // 废弃
    }

    public static String getMsgOfSystemSending() {
        return ResManager.loadKDString("系统发送", "BizDataMessageHelper_4", "swc-hpdi-business");
        // 系统发送
    }

    public static String getMsgOfHsasBizData() {
        return ResManager.loadKDString("前端业务数据处理", "BizDataMessageHelper_5", "swc-hpdi-business");
        // 前端业务数据处理
    }

    /**
     * A plain text with no placeholders, returned exactly as looked up.
     */
    public static String getMsgOfBizDataHasModified() {
        return ResManager.loadKDString("业务数据已被算薪修改，不支持撤回。", "DescManagerOfBusiness_11", "swc-hpdi-business");
        // 业务数据已被算薪修改，不支持撤回。
    }

    /**
     * A prompt with no placeholders, returned exactly as looked up under this module's project.
     */
    public static String getMsgOfEntryNoBizItem() {
        return ResManager.loadKDString("请先选择“业务项目”。", "BizDataBillEntryHelper_3", "swc-hpdi-business");
        // 请先选择“业务项目”。
    }

}
