/*
 * Runs ResultControlHelper against a cleared ORM and a plain form view that records control calls.
 * Output scene parameters are filtered by entity, field and type, and input parameter values are
 * read back per number. Control updates are checked along with the order of page-state changes.
 */
package kd.swc.hpdi.business.cloudcolla;

import static kd.swc.hpdi.example.MessageFlowExample.create;
import static kd.swc.hpdi.example.MessageFlowExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.controls.ResultControl;
import kd.bos.form.plain.PlainFormView;
import kd.bos.orm.ORM;
import kd.swc.hpdi.example.MessageFlowExample;

class ResultControlHelperTest {

    private static final long SCENE = 500L;

    private final ResultControlHelper helper = ResultControlHelper.getInstance();

    /**
     * Clearing the ORM first keeps the five seeded output parameters the only ones in the scene,
     * so the counts are exact. Of these, two fit type 04 on hsas_salaryfile.person, one fits type
     * 03, one fits hrpi_employee and "other" fits none.
     */
    @BeforeEach
    void setUp() {
        ORM.clearAll();
        MessageFlowExample.bindContext();
        for (String number : Arrays.asList("hsas_salaryfile.hsas_salaryfile.person.id", "result_customize",
            "hsas_salaryfile_person", "hrpi_employee.hrpi_employee.person.id", "other")) {
            save(create("brm_sceneparam", "scene", SCENE, "paramtype", "output", "number", number, "name", "N-" + number));
        }
    }

    /**
     * Sorted so the assertions do not depend on the order the helper returns.
     */
    private List<String> numbers(String entity, String field, String type) {
        return helper.getFilterResult(SCENE, entity, field, type).stream().map(item -> item.get("number"))
            .sorted().collect(Collectors.toList());
    }

    @Test
    void filterResultKeepsTheMatchingOutputParams() {
        List<Map<String, String>> result = helper.getFilterResult(SCENE, "hsas_salaryfile", "person", "04");
        assertEquals(2, result.size());
        for (Map<String, String> item : result) {
            // Every kept item is at level "1" and takes its text from the parameter name, e.g.
            // "N-result_customize".
            assertEquals("1", item.get("level"));
            assertEquals("N-" + item.get("number"), item.get("text"));
        }
        assertEquals(Arrays.asList("hsas_salaryfile.hsas_salaryfile.person.id", "result_customize"),
            numbers("hsas_salaryfile", "person", "04"));

        DynamicObject input = create("brm_sceneparam", "scene", SCENE, "paramtype", "input", "number", "in");
        input.getDynamicObjectCollection("valueentry").addNew().set("number", "v1");
        save(input);
        // Values are keyed by the input parameter number and list the rows of its value entry.
        assertEquals("v1", helper.getSchemeParamValue(SCENE).get("in").get(0).get("number"));
    }

    @Test
    void resultPathFollowsTypeAndField() {
        assertEquals(Collections.singletonList("hsas_salaryfile_person"), numbers("hsas_salaryfile", "person", "03"));
        assertEquals(Collections.singletonList("hrpi_employee.hrpi_employee.person.id"),
            numbers("hrpi_employee", "person", "04"));
        // With no entity or field, no output parameter matches.
        assertTrue(numbers(null, null, "04").isEmpty());
        // For type 04 the path is entity.entity.field whatever the field, even one the entity does
        // not have; type 02 gives the same shape, and with no entity it is the field alone.
        assertEquals("hsas_salaryfile.hsas_salaryfile.status",
            helper.genRefResultStr("hsas_salaryfile", "status", "04").get());
        assertEquals("hsas_salaryfile.hsas_salaryfile.nofield",
            helper.genRefResultStr("hsas_salaryfile", "nofield", "04").get());
        assertEquals("hsas_salaryfile.hsas_salaryfile.person",
            helper.genRefResultStr("hsas_salaryfile", "person", "02").get());
        assertEquals("person", helper.genRefResultStr(null, "person", "04").get());
    }

    @Test
    void controlDataIsPushedAroundThePageStates() {
        PlainFormView view = new PlainFormView(create("hpdi_collaruletax"));
        List<String> states = new ArrayList<>();
        // Records each page state together with the number of control calls made so far, so the
        // test can tell whether the state was set before or after the data push.
        view.addControl(new ResultControl("result") {
            @Override
            public void setPageState(String pageState) {
                states.add(pageState + "@" + view.controlCalls.size());
            }
        });
        helper.initControlStatus(view, "result", null);
        Map<?, ?> init = (Map<?, ?>) view.controlCalls.get(0).args.get(0);
        assertEquals("updateData", view.controlCalls.get(0).methodName);
        // Initialisation sends initing as the string "true", leaves paramChange null, asks for one
        // default row, hides the button and sets no page state.
        assertEquals(Arrays.asList("true", null, 1, true), Arrays.asList(init.get("initing"),
            init.get("paramChange"), init.get("defaultRows"), init.get("hideButton")));

        helper.updateResultControlData(view, "result", Arrays.asList("a", "b"), "pv", "v", "edit");
        Map<?, ?> data = (Map<?, ?>) view.controlCalls.get(1).args.get(0);
        assertEquals(Arrays.asList(Arrays.asList("a", "b"), true, "pv", "v", ResultControlHelper.class.getName()),
            Arrays.asList(data.get("param"), data.get("paramChange"), data.get("valueParam"), data.get("value"),
                data.get("_#source_")));
        helper.updateResultControlData(view, "result", Collections.singletonList("a"), null, null, "view");
        assertEquals(false, ((Map<?, ?>) view.controlCalls.get(2).args.get(0)).get("paramChange"));
        helper.updateResultControlData(view, "result", "p", null, null, "other");
        helper.updateResultControlData(view, "result", null, "pv", "v", "edit");
        assertEquals(4, view.controlCalls.size());
        // edit@1 shows the edit state was set before that update's data was pushed, and view@3
        // shows the view state was set after it; the last two updates together add one call and
        // set no state.
        assertEquals(Arrays.asList("edit@1", "view@3"), states);
    }
}
