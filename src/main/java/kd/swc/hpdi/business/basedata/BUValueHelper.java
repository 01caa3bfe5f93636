package kd.swc.hpdi.business.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.msgreceive.HPDICollaMsgServiceHelper;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * Matches the payroll management organisation (BU) of a message detail. Entity hpdi_buvalue holds,
 * per message subscription (msgsubno, enabled rows), the BU (hrbu) of an administrative
 * organisation (adminorgid); a row with adminorgid 0 is the subscription's default BU.
 */
public final class BUValueHelper {

    private static final Log LOGGER = LogFactory.getLog(BUValueHelper.class);

    private static final String ENTITY = "hpdi_buvalue";

    private BUValueHelper() {
    }

    /**
     * @return {"hrbu": BU object} of the row of the person's current administrative organisation
     *         (from the current assignment, depemp), else of the default row; empty when neither
     *         exists
     */
    public static Map<String, Object> matchHrBu(String msgSubNo, CoreHRMessageContentEntity msgEntity) {
        Map<String, Object> result = new HashMap<>(4);
        QFilter filter = new QFilter("msgsubno", "=", msgSubNo);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] rows = new SWCDataServiceHelper(ENTITY).query(SWCHisBaseDataHelper.getSelectProperties(ENTITY),
                new QFilter[] {filter});
        if (rows == null || rows.length == 0) {
            return result;
        }
        long adminOrgId = 0L;
        DynamicObject defaultRow = null;
        DynamicObject matchedRow = null;
        for (DynamicObject row : rows) {
            long rowAdminOrgId = row.getLong("adminorgid");
            if (rowAdminOrgId == 0L) {
                defaultRow = defaultRow == null ? row : defaultRow;
                continue;
            }
            if (adminOrgId == 0L) {
                // The assignment is read only when some row names an administrative organisation.
                Map<String, Object> depEmp = HPDICollaMsgServiceHelper.getInstance().getDepemp(msgEntity.getDepempId(),
                        null, null);
                adminOrgId = depEmp == null ? -1L : MapUtils.getLongValue(depEmp, "adminorg_id", -1L);
            }
            if (matchedRow == null && rowAdminOrgId == adminOrgId) {
                matchedRow = row;
            }
        }
        DynamicObject row = matchedRow != null ? matchedRow : defaultRow;
        LOGGER.info("[colla] matchHrBu msgSubNo = {}, adminOrgId = {}, matched = {}", msgSubNo, adminOrgId,
                row != null);
        if (row != null && row.getDynamicObject("hrbu") != null) {
            result.put("hrbu", row.getDynamicObject("hrbu"));
        }
        return result;
    }
}
