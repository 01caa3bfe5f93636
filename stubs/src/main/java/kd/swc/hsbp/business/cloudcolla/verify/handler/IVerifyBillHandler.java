/* Stand-in for the sibling module hsbp: a handler that works on the verify bills of one form. */
package kd.swc.hsbp.business.cloudcolla.verify.handler;

import java.util.Map;

public interface IVerifyBillHandler {

    /** Handles the event data for the bills of formId in verifyApp, and gives its result. */
    Map<String, Object> handle(String verifyApp, String formId, Map<String, Object> source);
}
