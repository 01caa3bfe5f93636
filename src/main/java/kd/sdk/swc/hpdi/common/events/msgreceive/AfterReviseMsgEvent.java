package kd.sdk.swc.hpdi.common.events.msgreceive;

import java.io.Serializable;
import java.util.Map;

/**
 * Raised when a person-info revision is passed on: the revised entity number and the revision
 * parameters.
 */
public class AfterReviseMsgEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private Map<String, Object> param;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}
