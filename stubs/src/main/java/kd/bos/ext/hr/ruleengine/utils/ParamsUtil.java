/* Stand-in for the ERP platform (kd.bos): the rule-engine parameter utility, reading the scene parameters
 * kept as plain rows (brm_sceneparam) in the stand-in store. */
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ParamsUtil {

    private ParamsUtil() {
    }

    /** The output parameters of the scene, in seq order, as mutable maps {number, name}. */
    public static List<Map<String, String>> getOutputParamData(Long sceneId) {
        List<Map<String, String>> result = new ArrayList<>();
        for (DynamicObject param : params(sceneId, "output")) {
            result.add(item(param));
        }
        return result;
    }

    /** The input parameters of the scene: number -> its values (valueentry rows) as maps {number, name}. */
    public static Map<String, List<Map<String, String>>> getInputValueParamMap(Long sceneId) {
        Map<String, List<Map<String, String>>> result = new LinkedHashMap<>();
        for (DynamicObject param : params(sceneId, "input")) {
            List<Map<String, String>> values = new ArrayList<>();
            for (DynamicObject value : param.getDynamicObjectCollection("valueentry")) {
                values.add(item(value));
            }
            result.put(param.getString("number"), values);
        }
        return result;
    }

    private static DynamicObject[] params(Long sceneId, String paramType) {
        if (sceneId == null) {
            return new DynamicObject[0];
        }
        return ORM.create().query("brm_sceneparam", new QFilter[]{new QFilter("scene.id", "=", sceneId),
            new QFilter("paramtype", "=", paramType)}, "seq,id");
    }

    private static Map<String, String> item(DynamicObject row) {
        Map<String, String> item = new HashMap<>(4);
        item.put("number", row.getString("number"));
        item.put("name", row.getString("name"));
        return item;
    }
}
