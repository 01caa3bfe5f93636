package kd.swc.hpdi.business.verify.event;

import java.util.Map;

import kd.swc.hsbp.business.cloudcolla.verify.event.object.AbstractVerifyBillEvent;

/**
 * Event of the verify-bill event bus.
 * Asks the summary verify bills to record task links. Source key "idMap":
 * bill id -> list of {collaTaskId, collaTaskClass}.
 */
public class WriteBackTaskIdEvent extends AbstractVerifyBillEvent {

    public WriteBackTaskIdEvent(Map<String, Object> source) {
        super(source);
    }
}
