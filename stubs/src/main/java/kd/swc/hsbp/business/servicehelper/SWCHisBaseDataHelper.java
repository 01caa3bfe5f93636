/* Stand-in for the sibling module hsbp: select lists of (history-kept) base data entities, from the platform metadata. */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public final class SWCHisBaseDataHelper {

    private SWCHisBaseDataHelper() {
    }

    /**
     * Every property of the entity, comma-joined: "id,number,entryentity,entryentity.id,
     * entryentity.collarule,...". Entry and multi-select collections add their rows' properties as
     * "collection.property".
     */
    public static String getSelectProperties(String entityName) {
        List<String> names = new ArrayList<>(32);
        addProperties(EntityMetadataCache.getDataEntityType(entityName), "", names);
        return String.join(",", names);
    }

    private static void addProperties(DynamicObjectType type, String prefix, List<String> names) {
        for (IDataEntityProperty property : type.getProperties()) {
            String name = prefix + property.getName();
            names.add(name);
            if (property instanceof DynamicCollectionProperty) {
                addProperties(((DynamicCollectionProperty) property).getItemType(), name + ".", names);
            }
        }
    }
}
