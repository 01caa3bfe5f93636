package kd.swc.hpdi.common.constants;

/**
 * Constants of collaboration rules (payroll action groups).
 */
public final class PayRollActGrpConstants {

    /**
     * Separates a collaboration rule's entity name from its id in rule keys, e.g.
     * "hpdi_collarulesal#123", and the segments of rule tree node ids.
     */
    public static final String COLLA_RULE_ID_SEPERATOR = "#";

    private PayRollActGrpConstants() {
    }
}
