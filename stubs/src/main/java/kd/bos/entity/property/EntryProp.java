/* Stand-in for the ERP platform (kd.bos): an entry (collection of rows with their own fields). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

    private static final long serialVersionUID = 1L;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
