/* Replacement of the hsas app's remote service IPersonService: syncs payroll persons (hsas_person) from the
 * current hrpi_employee rows kept in the stand-in store. */
package mservice.hsas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import mservice.common.StoreRows;

public class IPersonService {

    /**
     * queryParam: {empnumbers: List<String>}. For each number the current employee is looked up and its
     * payroll person created or refreshed (empnumber, name, person, employee, synctime).
     * Answer: {success, message}; success is false when a number has no current employee (listed in message).
     */
    public Map<String, Object> syncData(Map<String, Object> queryParam) {
        Object numbers = queryParam == null ? null : queryParam.get("empnumbers");
        Map<String, Object> result = new LinkedHashMap<>();
        if (!(numbers instanceof Collection) || ((Collection<?>) numbers).isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", "No employee numbers given.");
            return result;
        }
        List<String> missing = new ArrayList<>();
        List<DynamicObject> toSave = new ArrayList<>();
        for (Object item : (Collection<?>) numbers) {
            String empNumber = String.valueOf(item);
            DynamicObject[] employees = StoreRows.query("hrpi_employee", new QFilter("empnumber", "=", empNumber),
                    new QFilter("iscurrentversion", "=", Boolean.TRUE));
            if (employees.length == 0) {
                missing.add(empNumber);
                continue;
            }
            DynamicObject employee = employees[0];
            DynamicObject[] existing = StoreRows.query("hsas_person", new QFilter("empnumber", "=", empNumber));
            DynamicObject payrollPerson = existing.length > 0 ? existing[0] : StoreRows.newObject("hsas_person");
            payrollPerson.set("empnumber", empNumber);
            payrollPerson.set("name", employee.getString("person.name"));
            payrollPerson.set("person", employee.getLong("person.id"));
            payrollPerson.set("employee", employee.getPkValue());
            payrollPerson.set("synctime", new Date());
            toSave.add(payrollPerson);
        }
        StoreRows.save(toSave.toArray(new DynamicObject[0]));
        result.put("success", missing.isEmpty());
        result.put("message", missing.isEmpty() ? "Synced " + toSave.size() + " payroll person(s)."
                : "Employee number(s) not found: " + String.join(",", missing));
        return result;
    }
}
