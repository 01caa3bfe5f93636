package kd.sdk.swc.hpdi.business.msgreceive;

import kd.sdk.swc.hpdi.common.events.msgreceive.AfterParseMsgContentEvent;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterSaveReceiveMsgEvent;

/**
 * Extension point of message receiving: after a message log is saved, and after it is parsed
 * into message details. The defaults leave the events as they are, so task creation runs and
 * the parsed details are kept.
 */
public interface ICollaMsgReceiveExtService {

    default void afterSaveReceiveMsg(AfterSaveReceiveMsgEvent event) {
    }

    default void afterParseMsgContent(AfterParseMsgContentEvent event) {
    }
}
