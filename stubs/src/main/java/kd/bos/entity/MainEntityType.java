/* Stand-in for the ERP platform (kd.bos): the type of a main entity, with its operations. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> operations = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    void addOperation(String operationKey, String plugInClass) {
        operations.put(operationKey, plugInClass);
    }

    /** Class name of the operation plug-in the metadata names for this key, or null. */
    public String getOperationPlugIn(String operationKey) {
        return operations.get(operationKey);
    }
}
