/* Stand-in for the ERP platform (kd.bos): the data model of a form. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    /** The form's main data entity (the bill). */
    DynamicObject getDataEntity();

    /** The rows of the named entry on the page now shown. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    /** Sets a field of an entry row; rowIndex counts within the whole entry. */
    void setValue(String key, Object value, int rowIndex);
}
