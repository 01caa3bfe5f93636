/* Stand-in for the ERP platform (kd.bos): a form as seen by form helpers. */
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    void showErrorNotification(String message);

    void showTipNotification(String message);

    /** Refreshes the named control (an entry grid, a field) on the client. */
    void updateView(String key);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    /** A service of the view, e.g. IClientViewProxy; null when the view has none of that type. */
    <T> T getService(Class<T> type);

    /** The control with this key, or null. */
    <T extends Control> T getControl(String key);
}
