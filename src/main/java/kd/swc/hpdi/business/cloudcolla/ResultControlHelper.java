/*
 * Supplies data to the rule engine's result control for collaboration rules. getFilterResult turns
 * an entity and field into a reference string with genRefResultStr and keeps the scene's output
 * parameters whose number matches it; for object-field nodes of the entities listed by
 * getCustomEntity, it also admits the customised result. initControlStatus and
 * updateResultControlData push an updateData call with initialisation flags to the client-side
 * control, and the latter also carries scheme parameters, values and page state.
 * getSchemeParamValue hands back the scene's input value parameters. The helper keeps no state
 * between calls and is reached through getInstance.
 */
package kd.swc.hpdi.business.cloudcolla;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.hr.ruleengine.controls.ResultControl;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.business.extpoint.collarule.ICollaRuleExtService;
import kd.sdk.swc.hpdi.common.events.collarule.AfterGetCustomResultEvent;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 云协同 -- 结果控件辅助类
 *
 */
public class ResultControlHelper {

    private ResultControlHelper() {

    }

    public static ResultControlHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * 获取动态结果值
     */
    public List<Map<String, String>> getFilterResult(Long sceneId, String entityNumber, String fieldNumber, String type) {

        // 先计算出来动态结果的需要的参数的路径
        Optional<String> refResultStr = genRefResultStr(entityNumber, fieldNumber, type);
        if (!refResultStr.isPresent()) {
            return Collections.emptyList();
        }
        // 获取出所有的动态结果的参数
        List<Map<String, String>> outputParamData = ParamsUtil.getOutputParamData(sceneId);
        Set<String> resultStr = new HashSet<>(16);
        resultStr.add(refResultStr.get());
        // "result_customize" is added only for object-field nodes (type 04) of an entity in the
        // custom set, such as field nodes of hsas_salaryfile; execution-parameter nodes (03) of
        // the same entity never get it.
        if (getCustomEntity().contains(entityNumber) && "04".equalsIgnoreCase(type)) {
            resultStr.add("result_customize");
        }

        // peek writes level "1" and text, copied from name, into each matching map as it passes,
        // so the maps returned are the very maps from the ParamsUtil list, now with those two
        // extra keys.
        return outputParamData.stream()
                .filter(item -> resultStr.contains(MapUtils.getString(item, "number")))
                .peek(item -> {
                    item.put("level", "1");
                    item.put("text", MapUtils.getString(item, "name"));
                })
                .collect(Collectors.toList());
    }

    /**
     * 单例持有类
     */
    private static class Load {
        /**
         * Created on the first getInstance call, through class initialisation of Load.
         */
        private static final ResultControlHelper INSTANCE = new ResultControlHelper();
    }

    /**
     * 获取支持自定义结果的实体列表，可由扩展插件调整
     */
    private Set<String> getCustomEntity() {
        // A new set is built on each call from the five built-in entity numbers.
        Set<String> result =
                Sets.newHashSet("hsas_salaryfile", "hcdm_adjfileinfo",
                        "hcsi_sinsurfile", "itc_taxfile",
                        "itc_employment"
                );
        AfterGetCustomResultEvent event = new AfterGetCustomResultEvent();
        event.setEntitySet(result);
        // The anonymous implementation only forwards to the interface default and is the default
        // handed to the proxy factory; callReplaceIfPresent is given a lambda that passes the
        // event to afterGetCustomResult. The method returns result, the set given to setEntitySet,
        // so a plugin's change reaches the caller only if it is made on that set.
        HRPluginProxy<ICollaRuleExtService> proxy = HRPlugInProxyFactory.create(new ICollaRuleExtService() {
            @Override
            public void afterGetCustomResult(AfterGetCustomResultEvent event) {
                ICollaRuleExtService.super.afterGetCustomResult(event);
            }
        }, ICollaRuleExtService.class,
                "kd.sdk.swc.hpdi.business.extpoint.collarule.ICollaRuleExtService#afterGetCustomResult",
                null);

        proxy.callReplaceIfPresent(plugin -> {
            plugin.afterGetCustomResult(event);
            return null;
        });
        return result;
    }

    /**
     * 根据实体编码、字段编码组装
     */
    public Optional<String> genRefResultStr(String entityNumber, String field, String type) {
        // Worked cases: no entity and no field gives empty; field f with no entity gives f; e, f,
        // 03 gives e_f; e, f, 04 for a base-data field gives e.e.f followed by the key name, or
        // id; anything else gives e.e.f.
        if (SWCStringUtils.isEmpty(entityNumber) && SWCStringUtils.isEmpty(field)) {
            return Optional.empty();
        }
        if (SWCStringUtils.isEmpty(entityNumber)) {
            return Optional.of(field);
        }
        if ("03".equalsIgnoreCase(type)) {
            return Optional.of(String.join("_", entityNumber, field));
        }
        // 如果字段为基础资料需要多一段
        if ("04".equalsIgnoreCase(type)) {
            // Entity metadata is looked up only for type 04, so type 03 and other types never load
            // it.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            IDataEntityProperty property = dataEntityType.getProperties().get(field);
            // 防止property为空,空的话就是普通字段
            // A field not found on the entity is handled as a plain text field, so the cast below
            // only runs on a non-null BasedataProp.
            IDataEntityProperty resolvedProperty = Optional.ofNullable(property).orElseGet(TextProp::new);
            if (resolvedProperty instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp) property;
                // 获取基础资料对应的表的主键
                ISimpleProperty primaryKey = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId()).getPrimaryKey();
                return Optional.of(String.join(".", entityNumber, entityNumber, field,
                        Optional.ofNullable(primaryKey).map(IMetadata::getName).orElse("id")));
            }
            return Optional.of(String.join(".", entityNumber, entityNumber, field));
        }
        return Optional.of(String.join(".", entityNumber, entityNumber, field));
    }

    /**
     * 初始化结果控件状态
     */
    public void initControlStatus(IFormView view, String control, Boolean paramChange) {

        if (view == null || SWCStringUtils.isEmpty(control)) {
            return;
        }
        Map<String, Object> data = new HashMap<>(16);
        // initing is sent as the string "true" while paramChange keeps its Boolean form;
        // defaultRows 1, hideButton true and showDeleteOnlyOneRow false match the flags
        // updateResultControlData sends.
        data.put("initing", "true");
        data.put("paramChange", paramChange);
        data.put("defaultRows", 1);
        data.put("showDeleteOnlyOneRow", false);
        data.put("hideButton", true);
        IClientViewProxy service = view.getService(IClientViewProxy.class);
        // Without a client view proxy, nothing is sent and no error is raised.
        Optional.ofNullable(service)
                .ifPresent(item -> {
                    item.invokeControlMethod(control, "updateData", new Object[]{data});
                });
    }

    /**
     * 根据schemeParam更新ResultControl
     * @param view 页面对象
     * @param control 控件key
     * @param schemeParam schemeParam
     * @param schemeParamValue schemeParamValue
     * @param value value
     * @param pageState pageState
     */
    public void updateResultControlData(IFormView view, String control, Object schemeParam, Object schemeParamValue,
                                        String value, String pageState) {

        if (view == null || SWCStringUtils.isEmpty(control) || schemeParam == null) {
            return;
        }
        ResultControl defaultResult = view.getControl(control);
        // Edit state is applied before the data is pushed and view state only after it; any other
        // pageState, or null, leaves the control's state alone.
        Optional.ofNullable(pageState)
                .filter(item -> "edit".equalsIgnoreCase(pageState))
                .ifPresent(((RuleControl) defaultResult)::setPageState);
        Map<String, Object> data = new HashMap<>(16);
        Optional.ofNullable(schemeParam)
                .ifPresent(item -> {
                    data.put("param", schemeParam);
                    data.put("initing", "true");
                    // paramChange is true only for a List with more than one entry; for example,
                    // two scheme params give true, while one param or a non-list object gives
                    // false.
                    data.put("paramChange", schemeParam instanceof List && ((List<?>) schemeParam).size() > 1);
                    data.put("defaultRows", 1);
                    data.put("showDeleteOnlyOneRow", false);
                    data.put("hideButton", true);
                });
        Optional.ofNullable(schemeParamValue)
                .ifPresent(item -> data.put("valueParam", schemeParamValue));
        Optional.ofNullable(value)
                .ifPresent(item -> data.put("value", value));
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        // The source key carries this class's name with the payload sent to the control.
        data.put("_#source_", this.getClass().getName());
        IClientViewProxy service = view.getService(IClientViewProxy.class);
        Optional.ofNullable(service)
                .ifPresent(item -> {
                    item.invokeControlMethod(control, "updateData", new Object[]{data});
                });
        Optional.ofNullable(pageState)
                .filter(item -> "view".equalsIgnoreCase(pageState))
                .ifPresent(((RuleControl) defaultResult)::setPageState);
    }

    /**
     * Delegates directly to ParamsUtil for the scene, with no filtering or caching here.
     */
    public Map<String, List<Map<String, String>>> getSchemeParamValue(Long sceneId) {
        return ParamsUtil.getInputValueParamMap(sceneId);
    }

}
