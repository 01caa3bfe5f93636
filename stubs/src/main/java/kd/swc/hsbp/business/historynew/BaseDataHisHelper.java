/* Stand-in for the sibling module hsbp: filters of base data kept with history versions. */
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public final class BaseDataHisHelper {

    /** The flag that marks the current version of a history-kept row. */
    public static final String FIELD_IS_CURRENT_VERSION = "iscurrentversion";

    private BaseDataHisHelper() {
    }

    /** Restricts filter, in place, to current versions, and gives it back. */
    public static QFilter addHisCurrFilter(QFilter filter) {
        return filter.and(new QFilter(FIELD_IS_CURRENT_VERSION, "=", Boolean.TRUE));
    }
}
