/* Stand-in for the sibling module hsbp: a verify-bill event posted on a guava EventBus, carrying its data and collecting the listeners' results. */
package kd.swc.hsbp.business.cloudcolla.verify.event.object;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.swc.hsbp.business.cloudcolla.verify.event.IVerifyBillListener;

public abstract class AbstractVerifyBillEvent {

    private final Map<String, Object> source;

    /** Result of each listener that handled the event, by the listener's bill form. */
    private final Map<String, Map<String, Object>> results = Collections.synchronizedMap(new HashMap<>(4));

    protected AbstractVerifyBillEvent(Map<String, Object> source) {
        this.source = source;
    }

    public Map<String, Object> getSource() {
        return source;
    }

    /** Records that listener handled the event with this result. */
    public void success(IVerifyBillListener listener, Map<String, Object> result) {
        results.put(listener.getBillFormId(), result);
    }
}
