/* Stand-in for the sibling module hsbp: ids of the person-data APIs that verify bills read. */
package kd.swc.hsbp.common.constants;

public final class VerifyBillConstants {

    /** API id of the work-experience (department employee) data. */
    public static final Long DEPEMP_API_NUMBER = 1355810811012109312L;

    /** API id of the external person data. */
    public static final Long PERSON_API_NUMBER = 1355771386509054976L;

    /** API id of the employee position-organisation relation data (a stand-in id). */
    public static final Long EMP_POS_REL_API_NUMBER = 1355830000000000000L;

    private VerifyBillConstants() {
    }
}
