/* Stand-in for the ERP platform (kd.bos): a property of a data entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    /** Java type of the property's values (String, Long, Date, DynamicObject, DynamicObjectCollection...). */
    Class<?> getPropertyType();
}
