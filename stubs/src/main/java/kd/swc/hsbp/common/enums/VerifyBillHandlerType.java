/* Stand-in for the sibling module hsbp: the kinds of verify-bill handlers. */
package kd.swc.hsbp.common.enums;

import java.util.function.Supplier;

import kd.swc.hsbp.business.cloudcolla.verify.handler.IVerifyBillHandler;

/**
 * One constant per handler kind, each making its handler. The first commit names no kind, and the
 * stand-in host deploys no handler, so no constant is declared.
 */
public enum VerifyBillHandlerType {
    ;

    private final Supplier<IVerifyBillHandler> maker;

    VerifyBillHandlerType(Supplier<IVerifyBillHandler> maker) {
        this.maker = maker;
    }

    public IVerifyBillHandler newHandler() {
        return maker.get();
    }
}
