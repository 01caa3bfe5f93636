/* Stand-in for the sibling module hbp: data-entity utilities. */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /**
     * Copies every property that source and target both declare into target: plain values and
     * references as they are, entry and multi-select rows as new rows. Primary keys (of the object
     * and of the rows) are not copied, so the target saves as a new object.
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        if (source == null || target == null) {
            return;
        }
        DynamicObjectType targetType = target.getDataEntityType();
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || targetType.getProperty(name) == null) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                if (targetRows == null) {
                    continue;
                }
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, targetRows.addNew());
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
