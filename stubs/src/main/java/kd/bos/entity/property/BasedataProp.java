/* Stand-in for the ERP platform (kd.bos): a reference (base data) field. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    /** baseEntityId null means a polymorphic reference: the value keeps its own type. */
    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    /** Number of the referenced entity (null for a polymorphic reference). */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
