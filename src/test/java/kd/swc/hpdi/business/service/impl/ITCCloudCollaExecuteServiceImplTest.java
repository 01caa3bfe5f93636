/*
 * Exercises the tax collaboration execute service with the ORM. Each tax rule points to a payroll
 * template, and each template points to a business app. A task map lists entries that name a rule
 * class and id. The service records the apps it will run under "executeAppSet" in the caller's own
 * map and returns per-entry results keyed by centerEntId. It succeeds only when China tax
 * calculation is enabled. It answers "500" when calculation is off, when no entry is run, or when
 * an entry fails.
 */
package kd.swc.hpdi.business.service.impl;

import static kd.swc.hpdi.example.MessageFlowExample.create;
import static kd.swc.hpdi.example.MessageFlowExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.ORM;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hpdi.example.MessageFlowExample;

class ITCCloudCollaExecuteServiceImplTest {

    /**
     * One service instance serves every test; all test data lives in the ORM, which setUp empties.
     */
    private final ITCCloudCollaExecuteServiceImpl service = new ITCCloudCollaExecuteServiceImpl();

    @BeforeEach
    void setUp() {
        ORM.clearAll();
        MessageFlowExample.bindContext();
    }

    /**
     * enable is "1" or "0"; a rule with "0" must not make its app a tax app.
     */
    private static long taxRule(String appId, String enable) {
        Object app = save(create("hbss_bizapp", "id", appId, "number", appId));
        Object template = save(create("hsbs_payrollactgtpl", "bizapp", app));
        return save(create("hpdi_collaruletax", "number", "R-" + appId, "enable", enable, "payrollactgtpl", template))
            .getLong("id");
    }

    /**
     * Enables tax calculation for the country id the service itself exposes; without this row the
     * service answers "500".
     */
    private static void chinaTaxCal() {
        save(create("hsbs_taxcalsetting", "country", ITCCloudCollaExecuteServiceImpl.CHINA_COUNTRY_ID,
            "enabletaxcal", true));
    }

    /** A task whose entries (centerEntId 100, 101, ...) run the given tax rules. */
    private static Map<String, Object> task(long... ruleIds) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (int i = 0; i < ruleIds.length; i++) {
            Map<String, Object> entry = new HashMap<>();
            // Keys follow the entry's position: task(rule, 998L, 999L) yields centerEntId 100, 101
            // and 102.
            entry.put("centerEntId", 100L + i);
            entry.put("payRollActGrpClass", "hpdi_collaruletax");
            entry.put("payRollActGrpId", ruleIds[i]);
            entries.add(entry);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("taskCenterEntryData", entries);
        return map;
    }

    @Test
    void runsTheTasksOfTheTaxApps() {
        chinaTaxCal();
        long rule = taxRule("app-itc", "1");
        Map<String, Object> map = task(rule);
        ResponseDTO<Map<Long, Map<String, Object>>> response = service.execute(map);
        assertEquals("200", response.getCode());
        // The service writes the app set back into the map it was given.
        assertEquals(Collections.singleton("app-itc"), map.get("executeAppSet"));
        assertEquals(Collections.singleton(100L), response.getData().keySet());
        assertEquals(Boolean.TRUE, response.getData().get(100L).get("success"));
    }

    @Test
    void answers500WhenTaxCalIsOffTheResultIsEmptyOrAnEntryFails() {
        long rule = taxRule("app-itc", "1");
        Map<String, Object> off = task(rule);
        ResponseDTO<Map<Long, Map<String, Object>>> response = service.execute(off);
        assertEquals("500", response.getCode());
        assertEquals("未启用中国个税云计算服务。", response.getMsg());
        // executeAppSet is filled even when calculation is off, so the app lookup runs before the
        // setting check.
        assertEquals(Collections.singleton("app-itc"), off.get("executeAppSet"));

        chinaTaxCal();
        // a disabled rule's app is no tax app: its entry is not run, so the result is empty
        response = service.execute(task(taxRule("app-other", "0")));
        assertEquals("500", response.getCode());
        assertEquals("个税的协作任务返回结果为空。", response.getMsg());
        assertNull(response.getData());

        // Rules 998 and 999 do not exist. All three entries still appear in the data, entry 100
        // succeeds, and the response message is the one of entry 101.
        response = service.execute(task(rule, 998L, 999L));
        assertEquals("500", response.getCode());
        assertEquals(3, response.getData().size());
        assertEquals(response.getData().get(101L).get("msg"), response.getMsg());
        assertEquals(Boolean.TRUE, response.getData().get(100L).get("success"));
    }
}
