/*
 * Checks the three employee-info revise tasks against the ORM. The fixture is a person with an
 * employee, a current primary assignment in admin org 77, and a tax file. A revision under the
 * assignment entity code must sync the person into hsas_person, and it must write the revising
 * entity code and the admin org onto the tax file. The failure tests check two things: each task
 * reports errors as a "500" response carrying a message instead of throwing, and no synced person
 * or tax-file change is left behind.
 */
package kd.swc.hpdi.business.service.impl;

import static kd.swc.hpdi.example.MessageFlowExample.create;
import static kd.swc.hpdi.example.MessageFlowExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.swc.hpdi.business.service.IEmpInfoReviseTask;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hpdi.example.MessageFlowExample;

class EmpInfoReviseTaskTest {

    @BeforeEach
    void setUp() {
        // Emptying all stored rows first makes the length checks and query(...)[0] see only rows
        // saved by the current test.
        ORM.clearAll();
        MessageFlowExample.bindContext();
    }

    /** A person with a current employee, a current primary assignment in admin org 77 and a tax file. */
    private static long person(String empNumber) {
        // The returned id is what the employee, assignment and tax-file rows reference through
        // their "person" field.
        long personId = save(create("hrpi_person", "name", "Li Lei")).getLong("id");
        save(create("hrpi_employee", "empnumber", empNumber, "iscurrentversion", true, "person", personId));
        // Admin org 77 is the value the tax-file task is expected to copy onto the tax file.
        save(create("hrpi_empposorgrel", "iscurrentversion", true, "isprimary", true, "person", personId,
            "adminorg", 77L));
        save(create("iit_taxfile", "number", "TF-" + empNumber, "person", personId));
        return personId;
    }

    /**
     * Either value may be null, and the failure tests use that to reach the tasks' error paths.
     */
    private static Map<String, Object> param(String empNumber, Long personId) {
        Map<String, Object> param = new HashMap<>();
        param.put("empNumber", empNumber);
        param.put("personId", personId);
        return param;
    }

    private static DynamicObject taxFile() {
        // The first tax file found; person() saves one per call and each test calls it once, so
        // this is that person's file.
        return ORM.create().query("iit_taxfile", null, null)[0];
    }

    @Test
    void assignmentRevisionRunsTheThreeTasks() {
        long personId = person("E001");
        Map<String, Object> param = param("E001", personId);
        for (IEmpInfoReviseTask task : Arrays.asList(new EmpInfoReviseExtImpl(), new EmpInfoReviseSyncPersonImpl(),
            new EmpInfoReviseTaxFileTaskImpl())) {
            // The task's class name is the assertion message, so a failure shows which of the
            // three tasks did not answer "200".
            assertEquals("200", task.execute("hrpi_empposorgrel", param).getCode(), task.getClass().getName());
        }
        DynamicObject[] synced = ORM.create().query("hsas_person", null, null);
        assertEquals(1, synced.length);
        assertEquals("Li Lei", synced[0].getString("name"));
        assertEquals(personId, synced[0].getLong("person.id"));
        assertEquals("hrpi_empposorgrel", taxFile().getString("revisenumber"));
        assertEquals(77L, taxFile().getLong("adminorg.id"));
    }

    @Test
    void syncPersonFailsWithoutOrWithUnknownEmployeeNumber() {
        person("E001");
        EmpInfoReviseSyncPersonImpl task = new EmpInfoReviseSyncPersonImpl();
        // Neither an employee number nor a person id is given, so the task cannot find the person.
        ResponseDTO<String> missing = task.execute("hrpi_employee", param(null, null));
        assertEquals("500", missing.getCode());
        assertEquals("person id is null", missing.getMsg());
        // The number E404 matches no employee, and the error message must name it.
        ResponseDTO<String> unknown = task.execute("hrpi_employee", param("E404", null));
        assertEquals("500", unknown.getCode());
        assertTrue(unknown.getMsg().contains("E404"), unknown.getMsg());
        // Neither failed call may leave a synced person behind.
        assertEquals(0, ORM.create().query("hsas_person", null, null).length);
    }

    @Test
    void taxFileReviseOnlyForAssignmentsAndPassesItsError() {
        long personId = person("E001");
        EmpInfoReviseTaxFileTaskImpl task = new EmpInfoReviseTaxFileTaskImpl();
        // Under hrpi_employee the tax-file task answers "200" but leaves revisenumber null; only
        // hrpi_empposorgrel revises the file.
        assertEquals("200", task.execute("hrpi_employee", param("E001", personId)).getCode());
        assertNull(taxFile().getString("revisenumber"));
        // Without a personId the task's own error text is passed on in the message, and the tax
        // file stays unchanged.
        ResponseDTO<String> failed = task.execute("hrpi_empposorgrel", param("E001", null));
        assertEquals("500", failed.getCode());
        assertTrue(failed.getMsg().contains("personId is null"), failed.getMsg());
        assertNull(taxFile().getString("revisenumber"));
    }
}
