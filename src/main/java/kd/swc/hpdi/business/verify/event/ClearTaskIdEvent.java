package kd.swc.hpdi.business.verify.event;

import java.util.Map;

import kd.swc.hsbp.business.cloudcolla.verify.event.object.AbstractVerifyBillEvent;

/**
 * Event of the verify-bill event bus.
 * Asks the summary verify bills to drop task links. Source key "clearDataMap":
 * bill id -> set of task ids to remove.
 */
public class ClearTaskIdEvent extends AbstractVerifyBillEvent {

    public ClearTaskIdEvent(Map<String, Object> source) {
        super(source);
    }
}
