/*
 * Checks that a bill's required header fields are filled for its bill type and, if they are, saves
 * it through the form's own save operation and then switches the view to modify. It returns true
 * only after a save whose result carries no message. When fields are missing it also cancels the
 * pending operation.
 */
package kd.swc.hpdi.business.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataBillHelper {


    /**
     * Bill type "1" also requires a pay period and type "2" does not. Any other bill type skips
     * every check and goes straight to saving.
     */
    public static boolean checkAndSaveBaseData(IFormView formView, BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        String billNo = dataEntity.getString("billno");
        String billName = dataEntity.getString("billname");
        DynamicObject adminOrgObj = dataEntity.getDynamicObject("adminorg");
        DynamicObject bizItemGroupObj = dataEntity.getDynamicObject("bizitemgroup");
        String billType = formView.getModel().getDataEntity().getString("billtype");
        if(SWCStringUtils.equals(billType,"1")){
            if (SWCStringUtils.isEmpty(billNo) || SWCStringUtils.isEmpty(billName) || SWCObjectUtils.isEmpty(adminOrgObj) ||
                    SWCObjectUtils.isEmpty(bizItemGroupObj) || SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("calperiod"))) {
                formView.showTipNotification(ResManager.loadKDString("请填写“单据编号”、“单据名称”、“行政组织”、“业务数据模板”、“薪资期间”。", "BizDataBillNewEntryPlugin_0",
                    "swc-hpdi-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }
        }else if(SWCStringUtils.equals(billType,"2")){
            if (SWCStringUtils.isEmpty(billNo) || SWCStringUtils.isEmpty(billName) || SWCObjectUtils.isEmpty(adminOrgObj) ||
                    SWCObjectUtils.isEmpty(bizItemGroupObj)) {
                formView.showTipNotification(ResManager.loadKDString("请填写“单据编号”、“单据名称”、“行政组织”、“业务数据模板”。", "BizDataBillNewEntryPlugin_1",
                    "swc-hpdi-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }
        }
        OperateOption operateOption = OperateOption.create();
        // Passes is_self_save=true to the save operation. If the save returns any message, false
        // comes back but args is left uncancelled.
        operateOption.setVariableValue("is_self_save", "true");
        OperationResult operationResult = formView.invokeOperation("save", operateOption);
        String resultMessage = operationResult.getMessage();
        if(SWCStringUtils.isNotEmpty(resultMessage)){
            return false;
        }
        // Modify runs only after a save whose result message is empty.
        formView.invokeOperation("modify");
        return true;
    }



}
