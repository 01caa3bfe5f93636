/*
 * Turns a received core HR change message log into one message content entity per changed
 * employee. The log's base64 content is deserialized to a map, and its change record id is sent to
 * the hpfs person change service. Each row of the returned data becomes an entity unless isIgnored
 * filters it out, and the change's header fields (bill, category, action, rule, effective time)
 * are copied onto every entity. Each kept row must carry an org-person block with a flow type, or
 * parsing stops with a business exception. The resulting list is ordered by flow type, highest
 * number first, and the single instance is obtained through getInstance.
 */
package kd.swc.hpdi.business.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 默认消息解析实现
 * 内部通过构造类单利模式实现
 *
 */
public class DefaultReceiveMsgParseService implements IReceiveMsgParseService{
    private static final Log LOGGER = LogFactory.getLog(DefaultReceiveMsgParseService.class);

    /**
     * Keys read from the content map and from each entity block. BOID is used by getBizBoId,
     * RECORD_ID and CHG_RECORD_ID by getChgrecordId, and CHG_MODE by isIgnored.
     */
    private static final String BOID = "boid";
    private static final String RECORD_ID = "recordId";
    private static final String CHG_RECORD_ID = "chgrecordId";
    private static final String CHG_MODE = "chgmode";
    /**
     * 流动类型
     */
    private static final String FLOW_TYPE = "flowtype";
    /**
     * 人员
     */
    private static final String HRPI_PERSON = "hrpi_person";
    /**
     * 组织人
     */
    private static final String HRPI_DEPEMP = "hrpi_depemp";
    /**
     * Entity block keys; each data row maps these names to that entity's field map.
     */
    private static final String HRPI_CMPEMP = "hrpi_cmpemp";
    private static final String HRPI_EMPLOYEE = "hrpi_employee";
    /**
     * 无变化
     */
    private static final String CHANGE_MODE_UNCHANGED = "4";

    /**
     * 流动类型
     */
    private static final class FlowType {

        /**
         * 流入
         */
        private static final String FLOW_IN = "1";

        /**
         * 流出
         */
        private static final String FLOW_OUT = "2";

        /**
         * 默认
         */
        private static final String FLOW_EMPTY = "0";
    }

    /**
     * 需要忽略的变动类别
     */
    private static final Set<Long> FLOW_IN_IGNORE_ACTION_TYPE_ID = new HashSet<>(16);

    /**
     * 需要忽略的变动事件
     */
    private static final Set<Long> FLOW_IN_IGNORE_CHANGE_EVENT_ID = new HashSet<>(16);

    static {
        // The category ids and the change event id registered here make a row ignorable, but only
        // when its org-person flow type is out or empty (see isIgnored).
        FLOW_IN_IGNORE_ACTION_TYPE_ID.add(1080L);
        FLOW_IN_IGNORE_ACTION_TYPE_ID.add(102010L);
        FLOW_IN_IGNORE_ACTION_TYPE_ID.add(1160L);
        FLOW_IN_IGNORE_ACTION_TYPE_ID.add(1150L);
        FLOW_IN_IGNORE_ACTION_TYPE_ID.add(1030L);
        FLOW_IN_IGNORE_ACTION_TYPE_ID.add(1010L);
        FLOW_IN_IGNORE_CHANGE_EVENT_ID.add(1010L);
    }

    /**
     * 兼职变动类别
     */
    public static final Long PART_TIME_ACTION_TYPE = 1070L;

    /**
     * Private so that only the Load holder creates the instance.
     */
    private DefaultReceiveMsgParseService() {
    }

    /**
     * 外部类加载机制 + 构造类单例创建消息解析服务
     */
    private static class Load {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization runs once, so every caller receives this same object.
         */
        private static final DefaultReceiveMsgParseService INSTANCE = new DefaultReceiveMsgParseService();
    }

    /**
     * 只是在用到时才加载内部类
     *
     * @return
     */
    public static DefaultReceiveMsgParseService getInstance() {
        return Load.INSTANCE;
    }


    @Override
    public List<CoreHRMessageContentEntity> parse(final DynamicObject msgReceiveLog){
        return splitMsgReceiveLogContent(msgReceiveLog);
    }

    /**
     * 消息解析
     *
     * @param msgReceiveLog 消息接收日志
     * @return 消息明细
     */
    public List<CoreHRMessageContentEntity> splitMsgReceiveLogContent(final DynamicObject msgReceiveLog) {
        // A null or empty log yields an empty list without reading any content.
        if (SWCObjectUtils.isEmpty(msgReceiveLog)) {
            return Collections.emptyList();
        }
        return parseMsgContent(msgReceiveLog);
    }

    /**
     * 解析消息内容为消息明细
     *
     * @param msgReceiveLog
     * @return
     */
    @SuppressWarnings("unchecked")
	private List<CoreHRMessageContentEntity> parseMsgContent(final DynamicObject msgReceiveLog) {
        String content = msgReceiveLog.getString("msgcontent");
        if (SWCStringUtils.isEmpty(content)) {
            return Collections.emptyList();
        }
        // The content is expected to deserialize to a map holding affactionId and chgrecordId or
        // recordId.
        Map<String, Object> contentMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(content);
        Long affactionId = (Long) contentMap.get("affactionId");
        // This can be null when neither id is positive; it is still passed to the change service.
        Long recordId = getChgrecordId(contentMap);
        Map<String, Object> eventData = (Map<String, Object>) SWCMServiceUtils.invokeBizService(
                "hr",
                "hpfs",
                "IHPFSPersonChgService",
                "getChgInfoByRecordId",
                new Object[]{recordId});
        Boolean success = (Boolean) eventData.get("success");

        // When the service reports failure, this method returns null rather than an empty list, so
        // callers must tell the two apart.
        if (!success) {
            return null;
        }

        try {
            // A failure to render the result as JSON is only logged, so logging never stops the
            // parse.
            LOGGER.info("[colla] 1.1 IHPFSPersonChgService.getChgInfoByRecordId,recordId = {},result = {}", recordId,
                    SWCJSONUtils.toString(eventData));
        } catch (IOException ex) {
            LOGGER.info("[colla] parse data error.", ex);
        }

        Map<String, Object> datas = (Map<String, Object>) eventData.get("data");
        String billNo = (String) datas.get("billNo");
        Long billId = (Long) datas.get("billId");
        Long eventId = (Long) datas.get("eventId");
        String billSource = (String) datas.get("billSource");
        Long chgActionId = (Long) datas.get("chgActionId");
        Long chgCategoryId = (Long) datas.get("chgCategoryId");
        Long chgRuleId = (Long) datas.get("chgRuleId");
        // effectTime arrives as epoch milliseconds.
        Date effectTime = new Date((Long) datas.get("effectTime"));
        String datastatus = (String) datas.get("datastatus");
        String dataEventEntity = (String) datas.get("eventEntity");
        // 业务行动/类别为消息行动一级类别的行动/类型引用
        Long bizActionId = msgReceiveLog.getLong("msgaction.id");
        // The business action and category ids come from the log's message action, not from the
        // change service.
        Long bizCategoryId = msgReceiveLog.getLong("msgaction.actiontype.id");

        List<Map<String, Map<String, Object>>> dataList = (List<Map<String, Map<String, Object>>>) datas.get("data");
        List<CoreHRMessageContentEntity> entityResultList = new ArrayList<>(10);

        // The category's change event is looked up once per message and reused for every row in
        // isIgnored. It is null when the category is not found.
        DynamicObject chgCategory = new SWCDataServiceHelper("hpfs_chgcategory").queryOne("chgevent", chgCategoryId);
        Long changeEventId = chgCategory != null ? chgCategory.getLong("chgevent.id") : null;

        for (Map<String, Map<String, Object>> map : dataList) {
            if (CollectionUtils.isEmpty(map)) {
                continue;
            }

            // The ignore check runs before the org-person checks below, so an ignored row that
            // lacks an org-person block never raises an exception.
            if (isIgnored(chgCategoryId, changeEventId, map)) {
                continue;
            }
            CoreHRMessageContentEntity tempEntity = new CoreHRMessageContentEntity();
            //可能为空
            tempEntity.setEmployeeId(getBizBoId(HRPI_EMPLOYEE, map));
            tempEntity.setComempId(getBizBoId(HRPI_CMPEMP, map));
            tempEntity.setDepempId(getBizBoId(HRPI_DEPEMP, map));
            tempEntity.setPersonId(getBizBoId(HRPI_PERSON, map));

            // Each version id falls back to the block's boid when vid is missing or zero.
            tempEntity.setEmployeeVId(getBizVId(HRPI_EMPLOYEE, map));
            tempEntity.setComempVId(getBizVId(HRPI_CMPEMP, map));
            tempEntity.setDepempVId(getBizVId(HRPI_DEPEMP, map));
            tempEntity.setPersonVId(getBizVId(HRPI_PERSON, map));

            // These header values are identical for every row of the same message.
            tempEntity.setChgCategoryId(chgCategoryId);
            tempEntity.setChgActionId(chgActionId);
            tempEntity.setChgRuleId(chgRuleId);
            tempEntity.setEffectTime(effectTime);
            tempEntity.setDatastatus(datastatus);
            tempEntity.setBillId(billId);
            tempEntity.setBillNo(billNo);
            tempEntity.setBillSource(billSource);
            tempEntity.setEventEntity(dataEventEntity);
            tempEntity.setEventId(eventId);
            tempEntity.setRecordId(recordId);
            tempEntity.setAffactionId(affactionId);
            tempEntity.setBizActionId(bizActionId);
            tempEntity.setBizCategoryId(bizCategoryId);

            // Every kept row needs an org-person block, because the flow type and the sort order
            // come from it.
            Map<String, Object> depEmp = map.get(HRPI_DEPEMP);
            if (CollectionUtils.isEmpty(depEmp)) {
                throw new KDBizException(
                        ResManager.loadKDString("事务变动消息“{0}”中组织人为空，无法创建协作任务。", "DefaultReceiveMsgParseService_0",
                                "swc-hpdi-business", recordId));
            }

            String flowType = (String) depEmp.get(FLOW_TYPE);
            if (SWCStringUtils.isEmpty(flowType)) {
                throw new KDBizException(
                        ResManager.loadKDString("事务变动消息“{0}”中组织人“流动类型”为空，无法创建协作任务。",
                                "DefaultReceiveMsgParseService_1", "swc-hpdi-business", recordId));
            }
            // A row is inbound only for flow type "1"; out ("2") and empty ("0") are not.
            tempEntity.setInbound(FlowType.FLOW_IN.equals(flowType));
            tempEntity.setFlowType(flowType);
            entityResultList.add(tempEntity);
        }

        // Rows are sorted by numeric flow type in descending order, for example "1", "2", "0"
        // becomes "2", "1", "0". Rows with equal types keep their input order, and a blank type
        // counts as 0.
        return entityResultList.stream().sorted((first, second) -> {
            //按流动类型降序排列
            int firstParam = 0;
            String firstFlowType = first.getFlowType();
            if (!SWCStringUtils.isEmpty(firstFlowType)) {
                firstParam = Integer.parseInt(firstFlowType);
            }

            int secondParam = 0;
            String secondFlowType = second.getFlowType();
            if (!SWCStringUtils.isEmpty(secondFlowType)) {
                secondParam = Integer.parseInt(secondFlowType);
            }
            return secondParam - firstParam;
        }).collect(Collectors.toList());
    }

    /**
     * 获取变动recordId
     *
     * @param contentMap
     * @return
     */
    private Long getChgrecordId(final Map<String, Object> contentMap) {
        // chgrecordId takes priority over recordId. For example, chgrecordId 0 with recordId 55
        // gives 55, and if neither id is positive the result is null.
        Long chgrecordId = (Long) contentMap.get(CHG_RECORD_ID);
        if (chgrecordId != null && chgrecordId > 0) {
            return chgrecordId;
        }
        Long recordId = (Long) contentMap.get(RECORD_ID);
        if (recordId != null && recordId > 0) {
            return recordId;
        }
        return null;
    }

    /**
     * 判断该变动对象是否需要忽略
     *
     * @param chgCategoryId
     * @param changeEventId
     * @param map
     * @return
     */
    private boolean isIgnored(final Long chgCategoryId, final Long changeEventId, final Map<String, Map<String, Object>> map) {

        Map<String, Object> employee = map.get(HRPI_EMPLOYEE);
        Map<String, Object> cmpEmp = map.get(HRPI_CMPEMP);
        Map<String, Object> depEmp = map.get(HRPI_DEPEMP);
        Map<String, Object> person = map.get(HRPI_PERSON);

        // String.valueOf turns a missing chgmode into "null", so an absent mode never counts as
        // unchanged.
        String employeeChgMode = employee == null ? null : String.valueOf(employee.get(CHG_MODE));
        String cmpEmpChgMode = cmpEmp == null ? null : String.valueOf(cmpEmp.get(CHG_MODE));
        String depEmpChgMode = depEmp == null ? null : String.valueOf(depEmp.get(CHG_MODE));
        String personChgMode = person == null ? null : String.valueOf(person.get(CHG_MODE));

        // 兼职变动时，各记录均无变化才忽略
        if (PART_TIME_ACTION_TYPE.equals(chgCategoryId)) {
            // For a part-time change, a row is dropped only when all four blocks exist and each
            // has mode "4". For example, if the person block is missing, the row is kept.
            return CHANGE_MODE_UNCHANGED.equals(employeeChgMode) && CHANGE_MODE_UNCHANGED.equals(cmpEmpChgMode)
                    && CHANGE_MODE_UNCHANGED.equals(depEmpChgMode) && CHANGE_MODE_UNCHANGED.equals(personChgMode);
        }

        // A missing org-person block or a missing flowtype value is treated as the empty type "0".
        String flowType = FlowType.FLOW_EMPTY;
        if (depEmp != null) {
            flowType = (String) depEmp.getOrDefault(FLOW_TYPE, FlowType.FLOW_EMPTY);
        }
        // A row is ignored when its category id or its change event id is listed and its flow type
        // is "2" or "0". For example, category 1080 with type "2" is dropped, while the same
        // category with type "1" is kept.
        return (FLOW_IN_IGNORE_ACTION_TYPE_ID.contains(chgCategoryId)
                || FLOW_IN_IGNORE_CHANGE_EVENT_ID.contains(changeEventId))
                && (FlowType.FLOW_OUT.equals(flowType) || FlowType.FLOW_EMPTY.equals(flowType));
    }

    /**
     * 查找数据Boid
     *
     * @param bizEntity
     * @param map
     * @return
     */
    private Long getBizBoId(final String bizEntity, final Map<String, Map<String, Object>> map) {
        // Returns null when the entity block is absent from the row.
        Map<String, Object> bizData = map.get(bizEntity);
        if (bizData == null) {
            return null;
        }
        return (Long) bizData.get(BOID);
    }

    /**
     * 查询VID
     *
     * @param bizEntity
     * @param map
     * @return
     */
    private Long getBizVId(final String bizEntity, final Map<String, Map<String, Object>> map) {
        Map<String, Object> bizData = map.get(bizEntity);
        if (bizData == null) {
            return null;
        }
        Long vid = (Long) bizData.get("vid");
        // A vid of 0 is treated like a missing one.
        if (vid != null && vid != 0L) {
            return vid;
        }
        return getBizBoId(bizEntity, map);
    }
}
