/* Stand-in for the ERP platform (kd.bos): a data entity whose properties are described by a DynamicObjectType. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

/**
 * Values are kept by property name. Getters accept dotted paths through references
 * ({@code msgaction.actiontype.id}) and {@code <ref>_id} for the pk of a reference; an empty
 * reference on the way gives null. A name the type does not declare reads as null and is stored
 * anyway on set.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                values.put(property.getName(),
                    new DynamicObjectCollection(((DynamicCollectionProperty) property).getItemType(), this));
            } else {
                values.put(property.getName(), defaultValue(property.getPropertyType()));
            }
        }
    }

    private static Object defaultValue(Class<?> cls) {
        if (cls == Long.class) {
            return 0L;
        }
        if (cls == Integer.class) {
            return 0;
        }
        if (cls == Boolean.class) {
            return Boolean.FALSE;
        }
        // A decimal left empty holds null (callers test an empty decimal limit against null).
        return null;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The owning object of an entry row, or null. */
    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        return null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            // A reference reads as its pk, like getLong.
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || value instanceof String ? (String) value : String.valueOf(value);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return (int) toLong(value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        return false;
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Date) {
            return (Date) value;
        }
        return value instanceof Number ? new Date(((Number) value).longValue()) : null;
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }
        return BigDecimal.ZERO;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    /**
     * Sets a value. A reference field given an id (Long/String) gets an id-only object of the
     * referenced entity; null, 0 or "" clears it. Plain fields convert numbers/text to the
     * declared kind.
     */
    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        Object converted = convert(property, value);
        if (converted instanceof DynamicObjectCollection && property instanceof DynamicCollectionProperty) {
            for (DynamicObject row : (DynamicObjectCollection) converted) {
                row.setParent(this);
            }
        }
        values.put(name, converted);
    }

    private static Object convert(DynamicProperty property, Object value) {
        if (property == null || value == null) {
            return value;
        }
        if (property instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                return value;
            }
            if (value instanceof Number && ((Number) value).longValue() == 0L
                || value instanceof String && ((String) value).isEmpty()) {
                return null;
            }
            String entity = ((BasedataProp) property).getBaseEntityId();
            DynamicObjectType refType;
            if (entity != null) {
                refType = EntityMetadataCache.getDataEntityType(entity);
            } else {
                refType = new DynamicObjectType(null);
                refType.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty("id",
                    value instanceof String ? String.class : Long.class));
            }
            DynamicObject ref = new DynamicObject(refType);
            ref.set("id", value);
            return ref;
        }
        Class<?> cls = property.getPropertyType();
        try {
            if (cls == Long.class) {
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                if (value instanceof String && !((String) value).trim().isEmpty()) {
                    return Long.parseLong(((String) value).trim());
                }
            } else if (cls == Integer.class) {
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                if (value instanceof String && !((String) value).trim().isEmpty()) {
                    return Integer.parseInt(((String) value).trim());
                }
            } else if (cls == BigDecimal.class) {
                if (value instanceof Number || value instanceof String && !((String) value).trim().isEmpty()) {
                    return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
                }
            } else if (cls == Boolean.class) {
                if (value instanceof String) {
                    String text = ((String) value).trim();
                    return "true".equalsIgnoreCase(text) || "1".equals(text);
                }
                if (value instanceof Number) {
                    return ((Number) value).doubleValue() != 0;
                }
            } else if (cls == Date.class) {
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
            } else if (cls == String.class) {
                if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
                    return String.valueOf(value);
                }
            }
        } catch (NumberFormatException e) {
            return value;
        }
        return value;
    }

    static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return 0L;
    }

    @Override
    public String toString() {
        return "DynamicObject(" + type.getName() + ":" + getPkValue() + ")";
    }
}
