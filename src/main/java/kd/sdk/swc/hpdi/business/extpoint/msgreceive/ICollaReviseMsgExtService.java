package kd.sdk.swc.hpdi.business.extpoint.msgreceive;

import kd.sdk.swc.hpdi.common.events.msgreceive.AfterReviseMsgEvent;

/**
 * Extension point called when a person-info revision is passed on. The default does nothing.
 */
public interface ICollaReviseMsgExtService {

    default void afterReviseMsg(AfterReviseMsgEvent event) {
    }
}
