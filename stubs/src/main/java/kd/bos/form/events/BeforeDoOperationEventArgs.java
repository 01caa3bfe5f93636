/* Stand-in for the ERP platform (kd.bos): the event raised before a form operation runs. */
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {

    private final String operationKey;
    private boolean cancel;

    public BeforeDoOperationEventArgs(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    /** true stops the operation from running. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
