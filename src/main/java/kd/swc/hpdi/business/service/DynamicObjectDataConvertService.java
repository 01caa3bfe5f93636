package kd.swc.hpdi.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Converts the text of a reference field: alone, into the referenced id (a number when numeric,
 * else the text itself); with the base entity, into the referenced object, loaded from the store,
 * or an object holding only the id when no row has it.
 */
public class DynamicObjectDataConvertService implements IDataConvertService {

    @Override
    public Object convert(String value) {
        if (SWCStringUtils.isEmpty(value) || SWCStringUtils.isEmpty(value.trim())) {
            return null;
        }
        String text = value.trim();
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }

    @Override
    public Object convert(String baseEntityId, String value) {
        Object id = convert(value);
        if (id == null || SWCStringUtils.isEmpty(baseEntityId)) {
            return id;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(baseEntityId);
        DynamicObject object = helper.queryOne(id);
        if (object == null) {
            object = helper.generateEmptyDynamicObject();
            object.set("id", id);
        }
        return object;
    }
}
