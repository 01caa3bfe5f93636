package kd.sdk.swc.hpdi.common.events.msgreceive;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Raised after a message log is parsed into message details (each as a map). The result is the
 * list of details to go on with: the parsed list itself unless a plug-in sets another.
 */
public class AfterParseMsgContentEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Map<String, Object>> msgContentList;

    private List<Map<String, Object>> result;

    private boolean resultSet;

    public List<Map<String, Object>> getMsgContentList() {
        return msgContentList;
    }

    public void setMsgContentList(List<Map<String, Object>> msgContentList) {
        this.msgContentList = msgContentList;
    }

    public List<Map<String, Object>> getResult() {
        return resultSet ? result : msgContentList;
    }

    public void setResult(List<Map<String, Object>> result) {
        this.result = result;
        this.resultSet = true;
    }
}
