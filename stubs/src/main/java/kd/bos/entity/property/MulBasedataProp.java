/* Stand-in for the ERP platform (kd.bos): a multi-select reference field (rows with id and fbasedataid). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    /** Number of the entity the rows' {@code fbasedataid} refers to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
