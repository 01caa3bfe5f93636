package kd.sdk.swc.hpdi.business.extpoint.collarule;

import kd.sdk.swc.hpdi.common.events.collarule.AfterGetCustomResultEvent;

/**
 * Extension point of collaboration rules. A plug-in may add or remove entity numbers in the
 * event's entity set; the default leaves the set unchanged.
 */
public interface ICollaRuleExtService {

    default void afterGetCustomResult(AfterGetCustomResultEvent event) {
    }
}
