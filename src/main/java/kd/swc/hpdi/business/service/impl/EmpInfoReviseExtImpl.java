/*
 * Runs the afterReviseMsg extension point for a revised entity. It wraps the entity number and the
 * parameter map in an AfterReviseMsgEvent and hands the event to a plugin proxy built with
 * DefaultReviseMsgExtServiceImpl as the default. Success gives code 200. Any exception is logged
 * and becomes code 500 with a localized message.
 */
package kd.swc.hpdi.business.service.impl;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hpdi.business.extpoint.msgreceive.ICollaReviseMsgExtService;
import kd.sdk.swc.hpdi.common.events.msgreceive.AfterReviseMsgEvent;
import kd.swc.hpdi.business.service.IEmpInfoReviseTask;
import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * <pre>
 *     调用人员信息修订扩展点实现
 * </pre>
 */
public class EmpInfoReviseExtImpl implements IEmpInfoReviseTask {
    private static final Log LOGGER = LogFactory.getLog(EmpInfoReviseExtImpl.class);

    @Override
    public ResponseDTO<String> execute(String reviseNumber, Map<String, Object> param) {
        try {
            AfterReviseMsgEvent event = new AfterReviseMsgEvent();
            event.setEntityNumber(reviseNumber);
            event.setParam(param);
            HRPluginProxy<ICollaReviseMsgExtService> proxy =
                HRPlugInProxyFactory.create(new DefaultReviseMsgExtServiceImpl(), ICollaReviseMsgExtService.class,
                    "kd.sdk.swc.hpdi.business.extpoint.msgreceive.ICollaReviseMsgExtService#afterReviseMsg",
                    null);
            // The callback's result is not used, so it returns null; the event itself is what the
            // extension receives.
            proxy.callReplaceIfPresent(service -> {
                service.afterReviseMsg(event);
                return null;
            });
            return new ResponseDTO<>("200", null, null);
        } catch (Exception ex) {
            // Failures are logged at info level and reported only in the response message, never
            // rethrown.
            LOGGER.info("[revise] request EmpInfoReviseExtImpl.execute error.", ex);
            return new ResponseDTO<>("500", null,
                ResManager.loadKDString("人员信息修订扩展点执行失败：{0}。", "EmpInfoReviseExtImpl_0", "swc-hpdi-business",
                    ex.getMessage()));
        }
    }
}
