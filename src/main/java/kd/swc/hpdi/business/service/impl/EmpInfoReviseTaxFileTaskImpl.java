/*
 * Forwards a revision of hrpi_empposorgrel records for one person to the iit
 * ITaxFileReviseService.taxFileRevise service; any other revised entity is a no-op success. The
 * code in the service result decides the response. 200 passes through, and any other code gives
 * 500 with the service errorMsg. Exceptions give 500 with the exception message, and both failure
 * paths are logged at info level.
 */
package kd.swc.hpdi.business.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.service.IEmpInfoReviseTask;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 记录任职信息变动到个税档案服务实现
 */
public class EmpInfoReviseTaxFileTaskImpl implements IEmpInfoReviseTask {
    private static final Log LOGGER = LogFactory.getLog(EmpInfoReviseTaxFileTaskImpl.class);

    @Override
    public ResponseDTO<String> execute(String reviseNumber, Map<String, Object> param) {
        try {
            // 包含任职信息变动才调
            if (!"hrpi_empposorgrel".equals(reviseNumber)) {
                // Other entities return 200 without a remote call, so callers treat them as done.
                return new ResponseDTO<>("200", null, null);
            }
            Map<Object, Object> params = new HashMap<>(16);
            params.put("reviseNumber", reviseNumber);
            // MapUtils.getLong yields null when personId is absent or not numeric, and that null
            // is sent as is.
            params.put("personId", MapUtils.getLong(param, "personId"));
            Map<String, Object> result =
                (Map<String, Object>)SWCMServiceUtils.invokeSITService("iit", "ITaxFileReviseService", "taxFileRevise",
                    new Object[] {params});
            // A null result or a missing code defaults to "500", so only an explicit "200" counts
            // as success.
            String code = MapUtils.getString(result, "code", "500");
            if (!"200".equals(code)) {
                String errorMsg = ResManager.loadKDString("个税档案任职经历更新失败：{0}。", "EmpInfoReviseTaxFileTaskImpl_0",
                    "swc-hpdi-business", MapUtils.getString(result, "errorMsg"));
                // The whole result is logged as JSON, while the caller receives only the localized
                // message.
                LOGGER.info("[revise] request ITaxFileReviseService.taxFileRevise result error.,result = {}",
                    JSON.toJSON(result));
                return new ResponseDTO<>("500", null, errorMsg);
            }
            return new ResponseDTO<>("200", null, null);
        } catch (Exception ex) {
            LOGGER.info("[revise] request ITaxFileReviseService.taxFileRevise error.", ex);
            return new ResponseDTO<>("500", null,
                ResManager.loadKDString("个税档案任职经历更新失败：{0}。", "EmpInfoReviseTaxFileTaskImpl_0",
                    "swc-hpdi-business", ex.getMessage()));
        }
    }
}
