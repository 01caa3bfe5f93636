package kd.swc.hpdi.business.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Sub-API settings of a message subscription (entity hpdi_subapisetting, one per msgsubno): one
 * entry row per API to call, with how to call it and how to map its parameters and results.
 */
public class SubApiSettingHelper {

    private static final String ENTITY = "hpdi_subapisetting";

    private SubApiSettingHelper() {
    }

    private static class Load {
        private static final SubApiSettingHelper INSTANCE = new SubApiSettingHelper();
    }

    public static SubApiSettingHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * How to call each API of the subscription, in entry order: id, number, apitype ("1" = the
     * common person query), bizcloud, bizapp, isvid, service, method, params (JSON object whose
     * keys are the filter fields) and inputparam (JSON array of {key, type, default}, one per
     * positional argument). Null when the subscription has no setting.
     */
    public List<Map<String, Object>> getSubApiSettingApiInfos(String msgSubNo) {
        DynamicObject setting = querySetting(msgSubNo);
        if (setting == null) {
            return null;
        }
        List<Map<String, Object>> apiInfos = new ArrayList<>(10);
        for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> apiInfo = new HashMap<>(16);
            apiInfo.put("id", row.getLong("apiid"));
            apiInfo.put("number", row.getString("apinumber"));
            apiInfo.put("apitype", row.getString("apitype"));
            apiInfo.put("bizcloud", row.getString("bizcloud"));
            apiInfo.put("bizapp", row.getString("bizapp"));
            apiInfo.put("isvid", row.getString("isvid"));
            apiInfo.put("service", row.getString("service"));
            apiInfo.put("method", row.getString("method"));
            apiInfo.put("params", row.getString("params"));
            apiInfo.put("inputparam", row.getString("inputparam"));
            apiInfos.add(apiInfo);
        }
        return apiInfos;
    }

    /**
     * Parameter mapping of the subscription's APIs: "apiIdNumberMap" (API id -> number) and
     * "apiData" (API number -> {inputParam: key -> {fieldSource}, outputParam: API field ->
     * {mapFieldKey, mapBasedata, apiFieldType}, isConvertObject, targetObject}). Empty (never
     * null) when the subscription has no setting.
     */
    public Map<String, Object> getParamMapByMsgSubNo(String msgSubNo) {
        Map<String, Object> result = new HashMap<>(4);
        DynamicObject setting = querySetting(msgSubNo);
        if (setting == null) {
            return result;
        }
        Map<Long, String> apiIdNumberMap = new HashMap<>(16);
        Map<String, Object> apiData = new HashMap<>(16);
        DynamicObjectCollection rows = setting.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            String apiNumber = row.getString("apinumber");
            apiIdNumberMap.put(row.getLong("apiid"), apiNumber);
            Map<String, Object> paramData = new HashMap<>(8);
            paramData.put("inputParam", parseObject(row.getString("inputparammap")));
            paramData.put("outputParam", parseObject(row.getString("outputparam")));
            paramData.put("isConvertObject", row.getBoolean("isconvertobject"));
            paramData.put("targetObject", row.getString("targetobject"));
            apiData.put(apiNumber, paramData);
        }
        result.put("apiIdNumberMap", apiIdNumberMap);
        result.put("apiData", apiData);
        return result;
    }

    private Map<String, Object> parseObject(String json) {
        return SWCStringUtils.isEmpty(json) ? Collections.emptyMap() : JSON.parseObject(json);
    }

    private DynamicObject querySetting(String msgSubNo) {
        if (SWCStringUtils.isEmpty(msgSubNo)) {
            return null;
        }
        DynamicObject[] settings = new SWCDataServiceHelper(ENTITY).query(
                SWCHisBaseDataHelper.getSelectProperties(ENTITY), new QFilter[] {new QFilter("msgsubno", "=", msgSubNo)});
        return settings == null || settings.length == 0 ? null : settings[0];
    }
}
