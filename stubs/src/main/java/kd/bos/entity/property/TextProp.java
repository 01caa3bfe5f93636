/* Stand-in for the ERP platform (kd.bos): a text field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {

    private static final long serialVersionUID = 1L;

    public TextProp() {
        this(null);
    }

    public TextProp(String name) {
        super(name, String.class);
    }
}
