/*
 * Checks that each message getter of HPDIResMgrBusiness fills its placeholders with the given
 * arguments, with the example context bound before each test.
 */
package kd.swc.hpdi.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hpdi.example.MessageFlowExample;

class HPDIResMgrBusinessTest {

    @BeforeEach
    void setUp() {
        MessageFlowExample.bindContext();
    }

    @Test
    void messagesAreFilledAsEachMethodSays() {
        assertEquals("必录项未录入：名称", HPDIResMgrBusiness.getMsgOfMustInput("名称"));
        assertEquals("项目“A1”不是有效状态。", HPDIResMgrBusiness.getMsgOfBizItemNotValid("A1"));
        assertEquals("更新失效日期需晚于原业务数据已使用的日期区间（开始时间：P1，结束日期：2024-01-31）。",
            HPDIResMgrBusiness.getMsgOfUpdateExpiryDateLaterThanPeriod("P1", "2024-01-31"));
        assertEquals("共3条数据，撤回成功2条，失败1条；", HPDIResMgrBusiness.getMsgOfRollbackResult(3, 2, 1));
        // A null reason is filled in as the text "null", not dropped.
        assertEquals("B1撤回失败，null", HPDIResMgrBusiness.getMsgOfRollbackFailure("B1", null));
        assertEquals("“业务数据分录”第2行，失效日期未发生变化，请核实。", HPDIResMgrBusiness.getMsgOfExpiryDateUnchanged(2));
        // The overload without a row number gives the message that names no row.
        assertEquals("“失效日期”无变化，请检查。", HPDIResMgrBusiness.getMsgOfExpiryDateUnchanged());
        assertEquals("“业务数据”第4行，至少填写一个业务项目，请按要求填写。", HPDIResMgrBusiness.getMsgOfEntryNotFillInBizItem(4));
        // This getter returns its template with {0} and {1} left unfilled, for the caller to
        // format.
        assertEquals("您提报的【{0}】的业务数据被{1}，请及时处理。", HPDIResMgrBusiness.getMsgOfWithdrawOrReject());
    }
}
