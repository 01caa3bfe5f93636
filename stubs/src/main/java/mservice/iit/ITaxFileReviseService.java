/* Replacement of the iit (individual income tax) app's remote service ITaxFileReviseService: refreshes the
 * assignment data of a person's tax files (iit_taxfile rows in the stand-in store). */
package mservice.iit;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import mservice.common.StoreRows;

public class ITaxFileReviseService {

    /**
     * params: {reviseNumber: String, personId: Long|null}. Each tax file of the person gets the person's
     * current assignment (hrpi_empposorgrel, primary first) and its admin org, plus revisenumber and
     * revisetime. Answer: {code: "200" | "500", errorMsg}. A person without tax files is answered "200".
     */
    public Map<String, Object> taxFileRevise(Map<Object, Object> params) {
        Object personId = params == null ? null : params.get("personId");
        if (personId == null) {
            return answer("500", "personId is null.");
        }
        DynamicObject[] taxFiles = StoreRows.query("iit_taxfile", new QFilter("person.id", "=", personId));
        if (taxFiles.length == 0) {
            return answer("200", null);
        }
        DynamicObject[] assignments = StoreRows.query("hrpi_empposorgrel", "isprimary desc,id",
                new QFilter("person.id", "=", personId), new QFilter("iscurrentversion", "=", Boolean.TRUE));
        if (assignments.length == 0) {
            return answer("500", "Person " + personId + " has no current assignment.");
        }
        DynamicObject assignment = assignments[0];
        List<DynamicObject> toSave = new ArrayList<>();
        for (DynamicObject taxFile : taxFiles) {
            taxFile.set("empposorgrel", assignment.getPkValue());
            taxFile.set("adminorg", assignment.getLong("adminorg.id"));
            taxFile.set("revisenumber", String.valueOf(params.get("reviseNumber")));
            taxFile.set("revisetime", new Date());
            toSave.add(taxFile);
        }
        StoreRows.save(toSave.toArray(new DynamicObject[0]));
        return answer("200", null);
    }

    private static Map<String, Object> answer(String code, String errorMsg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("errorMsg", errorMsg);
        return answer;
    }
}
