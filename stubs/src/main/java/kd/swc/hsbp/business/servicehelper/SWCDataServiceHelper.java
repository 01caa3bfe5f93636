/* Stand-in for the sibling module hsbp: the data helper bound to one entity, over the platform store (ORM) and metadata. */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Loads and stores whole objects of its entity. The stand-in store ignores select lists: every
 * query gives full objects, entries and multi-select rows included, ready to be edited and saved.
 */
public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The rows that match all filters (null or empty: every row); never null. */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    /** As {@link #query(String, QFilter[])}, in the order that orderBy asks ("executeseq asc", "createtime desc,id"). */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.create().query(entityName, filters, orderBy);
    }

    /** The stored rows as they are, without any conversion; never null. */
    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    /** The first row that matches, or null. */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = query(selectProperties, filters, null);
        return rows.length == 0 ? null : rows[0];
    }

    /** The row with this primary key, or null (also for a null key). */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(pk);
    }

    /** The row with this primary key, all properties loaded, or null. */
    public DynamicObject queryOne(Object pk) {
        if (pk == null) {
            return null;
        }
        return ORM.create().queryOne(entityName, pk);
    }

    /** Loads the row with this primary key (null when it does not exist). */
    public DynamicObject generateDynamicObject(long id, String selectProperties) {
        return queryOne(Long.valueOf(id));
    }

    public boolean isExists(QFilter[] filters) {
        return query("id", filters, null).length > 0;
    }

    /** Inserts new objects and updates stored ones; the given objects get their new ids. */
    public DynamicObject[] save(DynamicObject[] objects) {
        if (objects != null && objects.length > 0) {
            ORM.create().save(objects);
        }
        return objects;
    }

    /** Saves one object and gives it back, its id set. */
    public DynamicObject saveOne(DynamicObject object) {
        save(new DynamicObject[] {object});
        return object;
    }

    /** Writes the given objects over their stored rows. */
    public DynamicObject[] update(DynamicObject[] objects) {
        return save(objects);
    }

    /** A new, unsaved object of the bound entity, collections empty. */
    public DynamicObject generateEmptyDynamicObject() {
        return generateEmptyDynamicObject(entityName);
    }

    /** A new, unsaved object of the named entity. */
    public DynamicObject generateEmptyDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** A new empty collection for parent's entry entryKey (not set on the parent). */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryKey) {
        DynamicObjectCollection current = parent.getDynamicObjectCollection(entryKey);
        return new DynamicObjectCollection(current.getDynamicObjectType(), parent);
    }

    /** A new row of parent's entry entryKey (not added to it). */
    public DynamicObject generateEmptyEntryDynamicObject(DynamicObject parent, String entryKey) {
        return new DynamicObject(parent.getDynamicObjectCollection(entryKey).getDynamicObjectType());
    }
}
