/* Stand-in for the sibling module hsbp: a listener of verify-bill events (guava @Subscribe methods) for one bill form. */
package kd.swc.hsbp.business.cloudcolla.verify.event;

public interface IVerifyBillListener {

    /** The form (entity) of the bills this listener keeps. */
    String getBillFormId();
}
