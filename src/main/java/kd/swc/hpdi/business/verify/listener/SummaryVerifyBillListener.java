/*
 * Edits the task fields of summary verify bills when collection-task events arrive. clearTaskId
 * takes bill ids mapped to task ids and removes matching rows from each bill's mulcollatask or
 * multaskcenter collection. Which collection is used depends on the bill's collataskclass.
 * writeBackTaskId takes an idMap of bill id to task entries and adds each task id to one of those
 * two fields, unless it is already there. It saves only bills that received a usable entry.
 * execute is a shared helper that runs a handler of the given type through VerifyBillDataService
 * and reports the result on the event.
 */
package kd.swc.hpdi.business.verify.listener;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.verify.event.ClearTaskIdEvent;
import kd.swc.hpdi.business.verify.event.WriteBackTaskIdEvent;
import kd.swc.hsbp.business.cloudcolla.verify.VerifyBillDataService;
import kd.swc.hsbp.business.cloudcolla.verify.event.IVerifyBillListener;
import kd.swc.hsbp.business.cloudcolla.verify.event.object.AbstractVerifyBillEvent;
import kd.swc.hsbp.business.cloudcolla.verify.handler.factory.VerifyBillHandlerFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.VerifyBillHandlerType;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

public class SummaryVerifyBillListener implements IVerifyBillListener {

    @Override
    public String getBillFormId() {
        return "hpdi_summaryvbill";
    }

    private String getVerifyApp() {
        return "hpdi";
    }

    /**
     * 清除采集任务事件
     */
    @Subscribe
    public void clearTaskId(final ClearTaskIdEvent event) {
        Map<String, Object> source = event.getSource();
        // A missing clearDataMap becomes an empty map. Its keys are the bill ids to query, and its
        // values are the task ids to remove from each bill.
        Map<Long, Set<Long>> clearDataMap = (Map<Long, Set<Long>>) MapUtils.getObject(source,
                "clearDataMap", Collections.emptyMap());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_summaryvbill");
        // 查询单据
        DynamicObject[] bills = helper.query("id,collataskclass,mulcollatask,multaskcenter",
            new QFilter[] {new QFilter("id", "in", clearDataMap.keySet())});
        if (bills == null || bills.length == 0) {
            return;
        }
        // After the loop, every bill in the array is saved, including bills where nothing was
        // removed.
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            // 获取单据关联的采集任务ids
            Set<Long> taskIdSet =
                MapUtils.getObject(clearDataMap, billId, Collections.emptySet());
            // 获取采集任务标识
            String ctClass = bill.getString("collataskclass");
            // 获取采集任务数据集合
            DynamicObjectCollection tasks = bill.getDynamicObjectCollection(
                "hpdi_collatask".equalsIgnoreCase(ctClass) ? "mulcollatask"
                    : "multaskcenter");
            // 循环设置
            List<DynamicObject> removeList = new ArrayList<>(10);
            for (DynamicObject task : tasks) {
                // Each row holds the referenced task in fbasedataid. A bill with no entry in
                // clearDataMap gets an empty set, so none of its rows match.
                if (taskIdSet.contains(task.getLong("fbasedataid.id"))) {
                    removeList.add(task);
                }
            }
            // Rows are gathered first and removed afterwards, so the collection is not changed
            // while it is being iterated.
            if (CollectionUtils.isEmpty(removeList)) {
                continue;
            }
            // 移除
            tasks.removeAll(removeList);
        }
        // 保存
        helper.save(bills);

    }

    /**
     * The handler comes from the factory for the given type. The app and form ids come from this
     * listener, and the returned map is handed back to the event as a success.
     */
    private void execute(AbstractVerifyBillEvent event, VerifyBillHandlerType type) {
        Map<String, Object> result =
            VerifyBillDataService.getInstance().accept(VerifyBillHandlerFactory.create(type),
                getVerifyApp(), getBillFormId(), event.getSource());
        event.success(this, result);
    }

    /**
     * 回写采集任务
     * 
     * @param event
     */
    @Subscribe
    public void writeBackTaskId(final WriteBackTaskIdEvent event) {
        // Write-back always runs against this listener's own form id.
        writeBackTaskId(getBillFormId(), event.getSource());
    }

    /**
     * 回写采集任务
     * 
     * @param formId
     * @param data
     */
    private void writeBackTaskId(String formId, Map<String, Object> data) {
        // An empty form id or an empty payload ends the call early, with no query and no save.
        if (SWCStringUtils.isEmpty(formId) || CollectionUtils.isEmpty(data)) {
            return;
        }
        Map<Long, List<Map<String, Object>>> idMap =
            (Map<Long, List<Map<String, Object>>>) MapUtils.getMap(data, "idMap", Collections.emptyMap());
        // The bill ids are copied into a new set before being used as the query filter values.
        Set<Long> sumBillIds = new HashSet<>(idMap.keySet());
        if (CollectionUtils.isEmpty(sumBillIds)) {
            return;
        }
        // 字段名
        String fieldKey =
            "hpdi_summaryvbill".equalsIgnoreCase(formId) ? "id" : "relbillid";
        // 处理源单据
        SWCDataServiceHelper orm = new SWCDataServiceHelper(formId);
        // 查询单据
        DynamicObject[] bills = orm.query(
            "id,relbillid,taskcenter,taskcentern,collatask,collataskclass,verifyapp,multaskcenter,mulcollatask",
            new QFilter[] {new QFilter(fieldKey, "in", sumBillIds)});
        if (bills == null || bills.length == 0) {
            return;
        }
        // 保存
        List<DynamicObject> saveList = new ArrayList<>(bills.length * 2);
        long sumBillId;
        List<Map<String, Object>> tempList;
        for (DynamicObject bill : bills) {
            // fieldKey is "id" for the summary bill form, so idMap keys are compared with the
            // bill's own id. For any other form they are compared with relbillid.
            sumBillId = bill.getLong(fieldKey);
            tempList = MapUtils.getObject(idMap, sumBillId,
                Collections.emptyList());
            if (CollectionUtils.isEmpty(tempList)) {
                continue;
            }
            // 已存在的采集任务
            DynamicObjectCollection mulTaskCenter = bill.getDynamicObjectCollection("multaskcenter");
            // Existing ids are kept as strings because setMultiObjectValue compares them with
            // String.valueOf of the new id. For example, 1001L matches "1001".
            Set<String> existMulTaskCenterSet = mulTaskCenter.stream()
                .map(item -> item.getString("fbasedataid")).collect(Collectors.toSet());
            DynamicObjectCollection mulCollaTask = bill.getDynamicObjectCollection("mulcollatask");
            Set<String> existMulCollaTaskSet = mulCollaTask.stream()
                .map(item -> item.getString("fbasedataid")).collect(Collectors.toSet());
            boolean isAdd = false;
            for (Map<String, Object> temp : tempList) {
                // A missing or unparsable collaTaskId reads as 0. An entry with a zero id or no
                // class is skipped and does not mark the bill for saving.
                Long collaTaskId = MapUtils.getLongValue(temp, "collaTaskId", 0L);
                String collaTaskClass = MapUtils.getString(temp, "collaTaskClass");
                if (collaTaskId == 0 || SWCStringUtils.isEmpty(collaTaskClass)) {
                    continue;
                }
                // 采集任务标识
                bill.set("collataskclass", collaTaskClass);
                // 设置多选字段
                if ("hpdi_taskcenter".equalsIgnoreCase(collaTaskClass)) {
                    setMultiObjectValue(mulTaskCenter, collaTaskId, existMulTaskCenterSet);
                } else {
                    setMultiObjectValue(mulCollaTask, collaTaskId, existMulCollaTaskSet);
                }
                // This flag is set even when the id already existed and nothing was added.
                isAdd = true;
            }
            // 是否添加
            if (isAdd) {
                saveList.add(bill);
            }
        }
        // 保存
        orm.save(saveList.toArray(new DynamicObject[0]));

    }

    /**
     * 向多选基础资料字段添加尚不存在的数据
     * 
     * @param multiField
     * @param dataId
     * @param existIds
     */
    private void setMultiObjectValue(DynamicObjectCollection multiField, Object dataId,
                                     Set<String> existIds) {
        // 存在ids
        if (!CollectionUtils.isEmpty(existIds) && existIds.contains(String.valueOf(dataId))) {
            return;
        }
        // 添加
        DynamicObject dynamicObject = new DynamicObject(multiField.getDynamicObjectType());
        // The new row is created from the collection's own row type and points at the task through
        // fbasedataid.
        dynamicObject.set("fbasedataid", dataId);
        multiField.add(dynamicObject);
    }

}
