/*
 * Carries one detail through the collaboration flow as a Serializable bean. The Object-typed
 * setters go through toLong and toDate, so raw query values of mixed numeric and date types end up
 * as Long and Date. The Long- and String-typed setters store their argument unchanged. toMap lists
 * every property once and toString reuses it, so a new field must be added there too to show up in
 * logs.
 */
package kd.swc.hpdi.common.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

/**
 * One message detail split from a core-HR message log: the person's ids and version ids, the
 * change data and the flow type. Field names are read by reflection from the sub-API
 * configuration (for example "personId"), so they must stay as they are.
 *
 * The setters that the dispatch-bill parser feeds with raw query values take Object and convert
 * (numbers to Long, dates or epoch milliseconds to Date); they are the only setters of their
 * property, so a bean mapper sees a single setter per property.
 */
public class CoreHRMessageContentEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long employeeId;
    private Long comempId;
    private Long depempId;
    private Long personId;
    private Long employeeVId;
    private Long comempVId;
    private Long depempVId;
    private Long personVId;
    private Long chgCategoryId;
    private Long chgActionId;
    private Long chgRuleId;
    private Date effectTime;
    private String datastatus;
    private Long billId;
    private String billNo;
    private String billSource;
    private String eventEntity;
    private Long eventId;
    private Long recordId;
    private Long affactionId;
    private Long bizActionId;
    private Long bizCategoryId;
    private Boolean inbound;
    private String flowType;

    /**
     * Uses fastjson's conversion: null stays null, a Number is cut to its long value and a numeric
     * string is parsed, so Integer 7 and "7" both give 7L. A value it cannot convert makes
     * fastjson throw, which fails the calling setter.
     */
    private static Long toLong(Object value) {
        return TypeUtils.castToLong(value);
    }

    /**
     * Null stays null, so a missing effect time clears the field; for example Long 0 becomes the
     * Date of epoch millisecond 0.
     */
    private static Date toDate(Object value) {
        // Dates stay as they are; numbers are epoch milliseconds; strings are parsed.
        return TypeUtils.castToDate(value);
    }

    /**
     * Keys are the field names in declaration order, because LinkedHashMap keeps insertion order,
     * and null fields stay as keys with null values. Capacity 32 at the default load factor 0.75
     * gives a threshold of 24, exactly the 24 entries, so the map never resizes.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(32);
        map.put("employeeId", employeeId);
        map.put("comempId", comempId);
        map.put("depempId", depempId);
        map.put("personId", personId);
        map.put("employeeVId", employeeVId);
        map.put("comempVId", comempVId);
        map.put("depempVId", depempVId);
        map.put("personVId", personVId);
        map.put("chgCategoryId", chgCategoryId);
        map.put("chgActionId", chgActionId);
        map.put("chgRuleId", chgRuleId);
        map.put("effectTime", effectTime);
        map.put("datastatus", datastatus);
        map.put("billId", billId);
        map.put("billNo", billNo);
        map.put("billSource", billSource);
        map.put("eventEntity", eventEntity);
        map.put("eventId", eventId);
        map.put("recordId", recordId);
        map.put("affactionId", affactionId);
        map.put("bizActionId", bizActionId);
        map.put("bizCategoryId", bizCategoryId);
        map.put("inbound", inbound);
        map.put("flowType", flowType);
        return map;
    }

    /**
     * Prints the class name followed by the map text, e.g.
     * CoreHRMessageContentEntity{employeeId=1, comempId=null, ...}.
     */
    @Override
    public String toString() {
        return "CoreHRMessageContentEntity" + toMap();
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Object employeeId) {
        this.employeeId = toLong(employeeId);
    }

    public Long getComempId() {
        return comempId;
    }

    /**
     * Stores the Long as given without conversion, unlike the Object setters such as
     * setEmployeeId.
     */
    public void setComempId(Long comempId) {
        this.comempId = comempId;
    }

    public Long getDepempId() {
        return depempId;
    }

    public void setDepempId(Object depempId) {
        this.depempId = toLong(depempId);
    }

    /**
     * TaskCenterExecuteOp.findDetail compares this with the task's person id after unboxing; a
     * null here means the detail matches no task.
     */
    public Long getPersonId() {
        return personId;
    }

    /**
     * Converted through toLong, so a detail built from a query row holding an Integer or string
     * person id still compares equal in findDetail.
     */
    public void setPersonId(Object personId) {
        this.personId = toLong(personId);
    }

    public Long getEmployeeVId() {
        return employeeVId;
    }

    public void setEmployeeVId(Object employeeVId) {
        this.employeeVId = toLong(employeeVId);
    }

    public Long getComempVId() {
        return comempVId;
    }

    public void setComempVId(Long comempVId) {
        this.comempVId = comempVId;
    }

    public Long getDepempVId() {
        return depempVId;
    }

    public void setDepempVId(Object depempVId) {
        this.depempVId = toLong(depempVId);
    }

    public Long getPersonVId() {
        return personVId;
    }

    public void setPersonVId(Object personVId) {
        this.personVId = toLong(personVId);
    }

    public Long getChgCategoryId() {
        return chgCategoryId;
    }

    public void setChgCategoryId(Long chgCategoryId) {
        this.chgCategoryId = chgCategoryId;
    }

    public Long getChgActionId() {
        return chgActionId;
    }

    public void setChgActionId(Long chgActionId) {
        this.chgActionId = chgActionId;
    }

    public Long getChgRuleId() {
        return chgRuleId;
    }

    public void setChgRuleId(Long chgRuleId) {
        this.chgRuleId = chgRuleId;
    }

    public Date getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(Object effectTime) {
        this.effectTime = toDate(effectTime);
    }

    public String getDatastatus() {
        return datastatus;
    }

    public void setDatastatus(String datastatus) {
        this.datastatus = datastatus;
    }

    public Long getBillId() {
        return billId;
    }

    /**
     * Takes a Long only, so a caller holding a raw Integer from a query must convert it first;
     * setBillNo, by contrast, accepts any object.
     */
    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    /**
     * Keeps the text of any object, e.g. 1001L becomes "1001"; null stays null rather than
     * becoming the text "null".
     */
    public void setBillNo(Object billNo) {
        this.billNo = billNo == null ? null : billNo.toString();
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public String getEventEntity() {
        return eventEntity;
    }

    public void setEventEntity(String eventEntity) {
        this.eventEntity = eventEntity;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Long getAffactionId() {
        return affactionId;
    }

    public void setAffactionId(Long affactionId) {
        this.affactionId = affactionId;
    }

    public Long getBizActionId() {
        return bizActionId;
    }

    public void setBizActionId(Long bizActionId) {
        this.bizActionId = bizActionId;
    }

    public Long getBizCategoryId() {
        return bizCategoryId;
    }

    public void setBizCategoryId(Long bizCategoryId) {
        this.bizCategoryId = bizCategoryId;
    }

    /**
     * Null until set, since the field is a boxed Boolean; callers that unbox it must check for
     * null first.
     */
    public Boolean getInbound() {
        return inbound;
    }

    public void setInbound(Boolean inbound) {
        this.inbound = inbound;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }
}
