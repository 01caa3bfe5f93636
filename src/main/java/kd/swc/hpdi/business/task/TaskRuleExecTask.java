/*
 * Supplies the SwcBizAbstractTask base with a filter and a per-item action. The filter selects
 * current-version records for the given schedule config that have status "C", enable "1" and
 * datastatus "1". For each id it receives, executeBiz passes that id to TaskRuleExecTaskHelper.
 */
package kd.swc.hpdi.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.schedule.SwcBizAbstractTask;

/**
 * 调度任务定时任务的执行
 */
public class TaskRuleExecTask extends SwcBizAbstractTask {

    @Override
    protected QFilter buildBizQFilter(RequestContext requestContext, Map<String, Object> params, long schCfgId) {
        QFilter qFilter = new QFilter("schconfig","=",schCfgId);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        qFilter.and("status","=", "C");
        qFilter.and("enable","=", "1");
        qFilter.and("datastatus","=", "1");
        return qFilter;
    }

    @Override
    protected void executeBiz(RequestContext requestContext, Map<String, Object> params, Object taskRuleId) {
        TaskRuleExecTaskHelper taskRuleExecTaskHelper= new TaskRuleExecTaskHelper();
        // A null params map is replaced so the helper can still read its keys. A non-null map is
        // modified in place, and the rule id key is overwritten on each call.
        if (params == null) {
            params= new HashMap<>(2);
        }
        params.put(TaskRuleExecTaskHelper.TASK_RULE_NEW_KEY, taskRuleId);
        // A useEntityCode already present in params is kept. Only a missing one is filled in from
        // getUseEntityCode().
        if (params.get("useEntityCode") == null) {
            params.put("useEntityCode", getUseEntityCode());
        }
        taskRuleExecTaskHelper.execute(requestContext, params);
    }

}
