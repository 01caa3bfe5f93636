/* Stand-in for the ERP platform (kd.bos): a property holding a plain value (e.g. the primary key). */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
