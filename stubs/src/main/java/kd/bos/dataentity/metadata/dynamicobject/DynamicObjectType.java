/* Stand-in for the ERP platform (kd.bos): the type of a DynamicObject (an entity, an entry row or a multi-select row). */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    /** The declared property with this name, or null. */
    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    /** The primary key property ({@code id}), or null when the type declares none. */
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty pk = properties.get("id");
        return pk instanceof ISimpleProperty ? (ISimpleProperty) pk : null;
    }

    @Override
    public String toString() {
        return "DynamicObjectType(" + name + ")";
    }
}
