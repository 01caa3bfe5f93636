/*
 * Triggers a payroll person sync for one employee number taken from the parameter map. It calls
 * the hsas IPersonService.syncData service with that number as a one-element empnumbers list. The
 * outcome becomes a ResponseDTO: 200 when the service reports success, otherwise 500 carrying the
 * service message or the exception message.
 */
package kd.swc.hpdi.business.service.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hpdi.business.service.IEmpInfoReviseTask;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description 任职信息改变, 薪酬人员同步
 */
public class EmpInfoReviseSyncPersonImpl implements IEmpInfoReviseTask {
    @Override
    public ResponseDTO<String> execute(String reviseNumber, Map<String, Object> param) {
        String empNumber = MapUtils.getString(param, "empNumber");
        if (SWCStringUtils.isEmpty(empNumber)) {
            // An empty or missing empNumber returns 500 before any remote call.
            return new ResponseDTO<>("500", null, "person id is null");
        }
        Map<String, Object> queryParam = new HashMap<>(16);
        queryParam.put("empnumbers", Collections.singletonList(empNumber));
        try {
            Map<String, Object> result =
                (Map<String, Object>)SWCMServiceUtils.invokeSWCService("hsas", "IPersonService", "syncData",
                    new Object[] {queryParam});
            // A null result map, or a missing or unconvertible success value, falls back to false
            // and is treated as a failure.
            Boolean isSuccess = MapUtils.getBoolean(result, "success", Boolean.FALSE);
            if (isSuccess) {
                return new ResponseDTO<>("200", null, null);
            }
            return new ResponseDTO<>("500", null,
                ResManager.loadKDString("计薪人员同步失败：{0}。", "EmpInfoReviseSyncPersonImpl_0",
                    "swc-hpdi-business", MapUtils.getString(result, "message")));
        } catch (Exception ex) {
            // Exceptions from the remote call or from the cast of its result give the same
            // localized failure, with the exception message.
            return new ResponseDTO<>("500", null,
                ResManager.loadKDString("计薪人员同步失败：{0}。", "EmpInfoReviseSyncPersonImpl_0",
                    "swc-hpdi-business", ex.getMessage()));
        }

    }
}
