package kd.swc.hpdi.business.factory;

import kd.swc.hpdi.business.service.DefaultReceiveMsgParseService;
import kd.swc.hpdi.business.service.ExpChangeReceiveMsgParseService;
import kd.swc.hpdi.business.service.IReceiveMsgParseService;

/**
 * Chooses the message parser by the action type of the message's action: dispatch-bill changes
 * have their own parser, every other message the default one. Never null.
 */
public final class ReceiveMsgParseServiceFactory {

    /**
     * Action type of dispatch-bill (expatriation) change messages.
     */
    public static final long EXP_CHANGE_ACTION_TYPE_ID = 1090L;

    private ReceiveMsgParseServiceFactory() {
    }

    public static IReceiveMsgParseService getService(long actionTypeId) {
        if (actionTypeId == EXP_CHANGE_ACTION_TYPE_ID) {
            return ExpChangeReceiveMsgParseService.getInstance();
        }
        return DefaultReceiveMsgParseService.getInstance();
    }
}
