/* Stand-in for the sibling module hsbp: shared payroll constants. */
package kd.swc.hsbp.common.constants;

public final class SWCConstants {

    /** Business-type code of the tax business (apps that serve the individual income tax). */
    public static final String BUSINESSTYPE_TAX = "tax";

    private SWCConstants() {
    }
}
