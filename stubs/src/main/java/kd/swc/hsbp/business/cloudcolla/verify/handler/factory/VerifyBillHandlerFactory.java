/* Stand-in for the sibling module hsbp: makes the verify-bill handler of a kind. */
package kd.swc.hsbp.business.cloudcolla.verify.handler.factory;

import kd.swc.hsbp.business.cloudcolla.verify.handler.IVerifyBillHandler;
import kd.swc.hsbp.common.enums.VerifyBillHandlerType;

public final class VerifyBillHandlerFactory {

    private VerifyBillHandlerFactory() {
    }

    public static IVerifyBillHandler create(VerifyBillHandlerType type) {
        if (type == null) {
            throw new IllegalArgumentException("verify bill handler type is null");
        }
        return type.newHandler();
    }
}
