package kd.swc.hpdi.business.helper;

import kd.sdk.swc.hpdi.business.msgreceive.ICollaMsgReceiveExtService;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterParseMsgContentEvent;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterSaveReceiveMsgEvent;

/**
 * Default behaviour of the message-receive extension point, used when no extension is deployed.
 */
public class DefaultCollaMsgReceiveExtServiceImpl implements ICollaMsgReceiveExtService {

    /**
     * Leaves the event result as it is (true by default), so task creation goes on.
     */
    @Override
    public void afterSaveReceiveMsg(AfterSaveReceiveMsgEvent event) {
    }

    /**
     * Hands the parsed message contents back unchanged.
     */
    @Override
    public void afterParseMsgContent(AfterParseMsgContentEvent event) {
        event.setResult(event.getMsgContentList());
    }
}
