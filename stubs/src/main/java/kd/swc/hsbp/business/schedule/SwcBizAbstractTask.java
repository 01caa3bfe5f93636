/* Stand-in for the sibling module hsbp: the frame of scheduled jobs that run once per business row of a schedule config. */
package kd.swc.hsbp.business.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The job's parameters name the schedule config ({@link #KEY_SCH_CFG_ID}) and the entity of the
 * business rows that use it ({@link #KEY_USE_ENTITY_CODE}, e.g. hpdi_taskrule). The frame selects
 * the rows of that entity with {@link #buildBizQFilter} and calls {@link #executeBiz} once per row
 * id. A failing row does not stop the others; the failures are thrown together at the end.
 */
public abstract class SwcBizAbstractTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(SwcBizAbstractTask.class);

    public static final String KEY_SCH_CFG_ID = "schCfgId";

    public static final String KEY_USE_ENTITY_CODE = "useEntityCode";

    private String useEntityCode;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Object schCfg = params == null ? null : params.get(KEY_SCH_CFG_ID);
        useEntityCode = params == null ? null : (String) params.get(KEY_USE_ENTITY_CODE);
        if (schCfg == null || useEntityCode == null || useEntityCode.isEmpty()) {
            LOGGER.warn("schedule task without schedule config or entity: schCfgId = {}, useEntityCode = {}", schCfg,
                useEntityCode);
            return;
        }
        long schCfgId = Long.parseLong(String.valueOf(schCfg));
        QFilter filter = buildBizQFilter(requestContext, params, schCfgId);
        DynamicObject[] bizRows = new SWCDataServiceHelper(getUseEntityCode()).query("id",
            filter == null ? null : new QFilter[] {filter}, "id");
        LOGGER.info("schedule config {}: {} rows of {} to run", schCfgId, bizRows.length, useEntityCode);
        List<String> errors = new ArrayList<>(2);
        for (DynamicObject bizRow : bizRows) {
            try {
                executeBiz(requestContext, params, bizRow.getPkValue());
            } catch (RuntimeException e) {
                LOGGER.error("schedule config {}: row {} failed", schCfgId, bizRow.getPkValue(), e);
                errors.add(e.getMessage());
            }
        }
        if (!errors.isEmpty()) {
            throw new KDException(String.join(System.lineSeparator(), errors));
        }
    }

    /** The entity of the business rows that the schedule config runs. */
    public String getUseEntityCode() {
        return useEntityCode;
    }

    /** The filter that picks the business rows of the schedule config schCfgId. */
    protected abstract QFilter buildBizQFilter(RequestContext requestContext, Map<String, Object> params, long schCfgId);

    /** Runs the job for one business row. */
    protected abstract void executeBiz(RequestContext requestContext, Map<String, Object> params, Object bizId);
}
