/* Stand-in for the ERP platform (kd.bos): a plain in-memory form view. It holds a bill (through
 * PlainDataModel), records the notifications, view updates, operations and client control calls it
 * gets, and runs operations through OperationServiceHelper. */
package kd.bos.form.plain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PlainFormView implements IFormView {

    /** Texts passed to showErrorNotification, in order. */
    public final List<String> errorNotifications = new ArrayList<>();
    /** Texts passed to showTipNotification, in order. */
    public final List<String> tipNotifications = new ArrayList<>();
    /** Keys passed to updateView, in order. */
    public final List<String> updatedViews = new ArrayList<>();
    /** Keys of the operations invoked, in order. */
    public final List<String> invokedOperations = new ArrayList<>();
    /** Control methods invoked through the view's IClientViewProxy, in order. */
    public final List<ControlCall> controlCalls = new ArrayList<>();

    private final PlainPageCache pageCache = new PlainPageCache();
    private final PlainDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final IClientViewProxy clientViewProxy =
        (controlKey, methodName, args) -> controlCalls.add(new ControlCall(controlKey, methodName, args));

    public PlainFormView(DynamicObject dataEntity) {
        this.model = new PlainDataModel(dataEntity, pageCache);
    }

    @Override
    public PlainDataModel getModel() {
        return model;
    }

    @Override
    public PlainPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    /** Runs the operation of the bill's entity on the bill. */
    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        invokedOperations.add(operationKey);
        DynamicObject bill = model.getDataEntity();
        return OperationServiceHelper.executeOperate(operationKey, bill.getDataEntityType().getName(),
            new DynamicObject[] {bill}, option);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type == IClientViewProxy.class ? type.cast(clientViewProxy) : null;
    }

    /** The control placed under this key with addControl, or null. */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /** Shows the entry page by page: page pageIndex (from 1) of pageRows rows, recorded in the page cache. */
    public void setEntryPage(String entryKey, int pageIndex, int pageRows) {
        pageCache.put(entryKey + "_pageindex", String.valueOf(pageIndex));
        pageCache.put(entryKey + "_pagerows", String.valueOf(pageRows));
    }

    /** Places a control on the form under its key. */
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    /** One call of a client control method. */
    public static final class ControlCall {
        public final String controlKey;
        public final String methodName;
        public final List<Object> args;

        ControlCall(String controlKey, String methodName, Object[] args) {
            this.controlKey = controlKey;
            this.methodName = methodName;
            this.args = args == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return controlKey + "." + methodName + args;
        }
    }
}
