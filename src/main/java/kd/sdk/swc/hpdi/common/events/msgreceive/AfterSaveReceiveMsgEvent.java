package kd.sdk.swc.hpdi.common.events.msgreceive;

import java.io.Serializable;

/**
 * Raised after a message log is saved. The result tells whether tasks are created for it; it is
 * true unless a plug-in sets it to false.
 */
public class AfterSaveReceiveMsgEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private long msgReceiveId;

    private boolean result = true;

    public long getMsgReceiveId() {
        return msgReceiveId;
    }

    public void setMsgReceiveId(long msgReceiveId) {
        this.msgReceiveId = msgReceiveId;
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
