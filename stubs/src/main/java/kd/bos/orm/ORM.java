/* Stand-in for the ERP platform (kd.bos): the in-memory store, one table per entity, holding deep copies. */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityCopier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;

/**
 * Save stores deep copies in which references are kept as entity name + id; query and queryOne
 * return deep copies with the references loaded from the store again (a reference whose row is
 * missing stays an id-only object). Select lists do not exist here: full objects come back.
 */
public class ORM {

    private static final Object LOCK = new Object();
    /**
     * The tables are static, so every ORM instance shares them, and they last only as long as the
     * JVM does. The platform's ORM reads and writes its database instead.
     */
    private static final Map<String, LinkedHashMap<String, DynamicObject>> TABLES = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    /** Empties every table. */
    public static void clearAll() {
        synchronized (LOCK) {
            TABLES.clear();
        }
    }

    public long genLongId(String entityOrTable) {
        return DB.genLongIds(entityOrTable, 1)[0];
    }

    public long[] genLongIds(String entityOrTable, int count) {
        return DB.genLongIds(entityOrTable, count);
    }

    /** Rows of the entity that satisfy all filters (null/empty: all rows), ordered like "createtime desc,id". */
    public DynamicObject[] query(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> stored;
        synchronized (LOCK) {
            LinkedHashMap<String, DynamicObject> table = TABLES.get(entityName);
            stored = table == null ? new ArrayList<>() : new ArrayList<>(table.values());
        }
        Map<String, DynamicObject> loaded = new HashMap<>();
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : stored) {
            DynamicObject copy = DataEntityCopier.copy(row, ref -> loadRef(ref, loaded));
            if (accept(copy, filters)) {
                result.add(copy);
            }
        }
        sort(result, orderBy);
        return result.toArray(new DynamicObject[0]);
    }

    /** A copy of the row with this pk, or null. */
    public DynamicObject queryOne(String entityName, Object pk) {
        DynamicObject stored = stored(entityName, pk);
        if (stored == null) {
            return null;
        }
        Map<String, DynamicObject> loaded = new HashMap<>();
        return DataEntityCopier.copy(stored, ref -> loadRef(ref, loaded));
    }

    /** Gives ids to new objects and rows (also on the given objects), stores copies, returns the pks. */
    public Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        synchronized (LOCK) {
            for (int i = 0; i < objects.length; i++) {
                DynamicObject object = objects[i];
                assignIds(object);
                String entity = object.getDynamicObjectType().getName();
                String key = key(object.getPkValue());
                LinkedHashMap<String, DynamicObject> table = TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
                DynamicObject previous = table.put(key, DataEntityCopier.copy(object, ORM::stub));
                TX.addUndo(() -> restore(entity, key, previous));
                pks[i] = object.getPkValue();
            }
        }
        return pks;
    }

    public int delete(String entityName, QFilter[] filters) {
        int count = 0;
        synchronized (LOCK) {
            LinkedHashMap<String, DynamicObject> table = TABLES.get(entityName);
            if (table == null) {
                return 0;
            }
            Map<String, DynamicObject> loaded = new HashMap<>();
            Iterator<Map.Entry<String, DynamicObject>> it = table.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DynamicObject> entry = it.next();
                if (accept(DataEntityCopier.copy(entry.getValue(), ref -> loadRef(ref, loaded)), filters)) {
                    DynamicObject previous = entry.getValue();
                    String key = entry.getKey();
                    it.remove();
                    TX.addUndo(() -> restore(entityName, key, previous));
                    count++;
                }
            }
        }
        return count;
    }

    private static void restore(String entity, String key, DynamicObject previous) {
        synchronized (LOCK) {
            LinkedHashMap<String, DynamicObject> table = TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
            if (previous == null) {
                table.remove(key);
            } else {
                table.put(key, previous);
            }
        }
    }

    private static DynamicObject stored(String entity, Object pk) {
        if (entity == null || pk == null) {
            return null;
        }
        synchronized (LOCK) {
            LinkedHashMap<String, DynamicObject> table = TABLES.get(entity);
            return table == null ? null : table.get(key(pk));
        }
    }

    /** Pks compare by text: 123L, 123 and "123" are the same row. */
    private static String key(Object pk) {
        if (pk instanceof Number) {
            return String.valueOf(((Number) pk).longValue());
        }
        return pk == null ? "" : String.valueOf(pk).trim();
    }

    /** What the store keeps for a reference: an id-only object of the same type (none without an id). */
    private static DynamicObject stub(DynamicObject ref) {
        if (emptyPk(ref.getPkValue())) {
            return null;
        }
        DynamicObject stub = new DynamicObject(ref.getDynamicObjectType());
        stub.set("id", ref.getPkValue());
        return stub;
    }

    private static DynamicObject loadRef(DynamicObject stub, Map<String, DynamicObject> loaded) {
        String entity = stub.getDynamicObjectType().getName();
        String key = entity + "#" + key(stub.getPkValue());
        DynamicObject done = loaded.get(key);
        if (done != null) {
            return done;
        }
        DynamicObject stored = stored(entity, stub.getPkValue());
        DynamicObject source = stored != null ? stored : stub;
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        loaded.put(key, target);
        return DataEntityCopier.copyInto(source, target, ref -> loadRef(ref, loaded));
    }

    private static boolean emptyPk(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L
            || pk instanceof String && ((String) pk).trim().isEmpty();
    }

    private void assignIds(DynamicObject object) {
        if (emptyPk(object.getPkValue())) {
            ISimpleProperty pk = object.getDynamicObjectType().getPrimaryKey();
            long id = genLongId(object.getDynamicObjectType().getName());
            object.set("id", pk != null && pk.getPropertyType() == String.class ? String.valueOf(id) : (Object) id);
        }
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
            if (rows == null) {
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (row.getDynamicObjectType().getProperty("seq") != null && row.getInt("seq") == 0) {
                    row.set("seq", i + 1);
                }
                assignIds(row);
            }
        }
    }

    private static boolean accept(DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String path = parts[0];
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject> one = (a, b) -> compareValues(sortValue(a, path), sortValue(b, path));
            one = desc ? one.reversed() : one;
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        if (comparator != null) {
            rows.sort(comparator);
        }
    }

    private static Object sortValue(DynamicObject row, String path) {
        Object value = row.get(path);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Nulls first; numbers, dates, booleans and text by their natural order. */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
