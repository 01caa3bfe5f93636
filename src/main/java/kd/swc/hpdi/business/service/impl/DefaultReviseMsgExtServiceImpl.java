package kd.swc.hpdi.business.service.impl;

import kd.sdk.swc.hpdi.business.extpoint.msgreceive.ICollaReviseMsgExtService;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterReviseMsgEvent;

/**
 * Default of the revise extension point, used when no extension is deployed: nothing to do.
 */
public class DefaultReviseMsgExtServiceImpl implements ICollaReviseMsgExtService {

    @Override
    public void afterReviseMsg(AfterReviseMsgEvent event) {
        // No extension deployed: the revision needs no further step here.
    }
}
