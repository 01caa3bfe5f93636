/* Stand-in for the ERP platform (kd.bos): deep copy of a data entity, used by the stand-in store. */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Copies an object with its entry and multi-select rows. Every reference value (a DynamicObject
 * held directly by a property) goes through {@code refMapper}, which decides what the copy holds.
 */
public final class DataEntityCopier {

    private DataEntityCopier() {
    }

    public static DynamicObject copy(DynamicObject source, UnaryOperator<DynamicObject> refMapper) {
        return copyInto(source, new DynamicObject(source.getDynamicObjectType()), refMapper);
    }

    /** Copies the values of source into target (a new object of the same type) and returns target. */
    public static DynamicObject copyInto(DynamicObject source, DynamicObject target, UnaryOperator<DynamicObject> refMapper) {
        for (Map.Entry<String, Object> entry : source.values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                Object existing = target.values.get(entry.getKey());
                DynamicObjectCollection copyRows = existing instanceof DynamicObjectCollection
                    ? (DynamicObjectCollection) existing : new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                copyRows.clear();
                for (DynamicObject row : rows) {
                    copyRows.add(copy(row, refMapper));
                }
                target.values.put(entry.getKey(), copyRows);
            } else if (value instanceof DynamicObject) {
                target.values.put(entry.getKey(), refMapper.apply((DynamicObject) value));
            } else if (value instanceof Date) {
                target.values.put(entry.getKey(), ((Date) value).clone());
            } else {
                target.values.put(entry.getKey(), value);
            }
        }
        return target;
    }
}
