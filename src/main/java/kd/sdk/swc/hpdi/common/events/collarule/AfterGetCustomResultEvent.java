package kd.sdk.swc.hpdi.common.events.collarule;

import java.io.Serializable;
import java.util.Set;

/**
 * Carries the entity numbers that support a customised rule result. The very set given is kept
 * (no copy), so a plug-in's changes reach the caller.
 */
public class AfterGetCustomResultEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> entitySet;

    public Set<String> getEntitySet() {
        return entitySet;
    }

    public void setEntitySet(Set<String> entitySet) {
        this.entitySet = entitySet;
    }
}
