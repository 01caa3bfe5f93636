/*
 * Fetches the tax app-id set, checks whether the tax calculation service is enabled for
 * CHINA_COUNTRY_ID, and then calls the remote "itc" collaboration service. The per-task result is
 * turned into a ResponseDTO. It returns "200" with the full result only when no entry reports
 * failure. Otherwise it returns "500" with the error message, or with an exception's message if
 * the call throws. The caller's map is changed in place, because the app set is written into it
 * before the remote call receives that same map.
 */
package kd.swc.hpdi.business.service.impl;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.business.service.ICloudCollaExecuteService;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 协同任务执行服务类-个税
 */
public class ITCCloudCollaExecuteServiceImpl implements ICloudCollaExecuteService {

    private static final Log LOGGER = LogFactory.getLog(ITCCloudCollaExecuteServiceImpl.class);

    public static final long CHINA_COUNTRY_ID = 1000001L;

    /**
     * 执行个税协同任务
     *
     * @return taskId : taskResult
     **/
    @Override
    public ResponseDTO<Map<Long, Map<String, Object>>> execute(Map<String, Object> map) {
        // An existing executeAppSet entry is overwritten, and this write happens even when the
        // check below then returns early.
        map.put("executeAppSet", PayRollActGrpHelper.getAppIds(SWCConstants.BUSINESSTYPE_TAX));
        boolean isChinaTaxEnabled = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(CHINA_COUNTRY_ID);
        // The method returns here, before any remote call, so no task runs while the switch is
        // off.
        if (!isChinaTaxEnabled) {
            return new ResponseDTO<>("500", null, ResManager.loadKDString("未启用中国个税云计算服务。", "TAXCloudCollaExecuteServiceImpl_0", "swc-hpdi-business", new Object[0]));

        }
        // Any exception thrown in this block is caught below, including a ClassCastException when
        // the remote call returns something that is not a Map.
        try {
            // 调用个税M服务 执行协同任务
            Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>)
                    SWCMServiceUtils.invokeSITService("itc", "IITCCloudCollaService", "executeCloudCollaTask", new Object[]{map});
            LOGGER.info("[colla] ITCCloudCollaExecuteServiceImpl execute result = {}", SWCJSONUtils.toString(result));
            // A null or empty result counts as failure, and no data is returned with it.
            if (CollectionUtils.isEmpty(result)) {
                return new ResponseDTO<>("500", null, ResManager.loadKDString("个税的协作任务返回结果为空。", "ITCCloudCollaExecuteServiceImpl_0", "swc-hpdi-business", new Object[0]));
            }

            boolean isSuccess = true;
            String errorMsg = null;
            for (Map.Entry<Long, Map<String, Object>> resultEntry : result.entrySet()) {
                Map<String, Object> entryResult = resultEntry.getValue();
                // A missing success key defaults to false, so it counts as a failure. For example,
                // with entries {1: {success: true}, 2: {msg: "x"}}, the loop stops at entry 2 and
                // errorMsg becomes "x".
                Boolean success = MapUtils.getBoolean(entryResult, "success", false);
                if (Boolean.FALSE.equals(success)) {
                    isSuccess = false;
                    errorMsg = MapUtils.getString(entryResult, "msg");
                    break;
                }
            }
            LOGGER.info("[colla] ITCCloudCollaExecuteServiceImpl isSuccess = {} ,errorMsg ={}", isSuccess, errorMsg);
            if (!isSuccess) {
                // The whole result is still returned on failure, so the caller can see the outcome
                // of every task.
                return new ResponseDTO<>("500", result, errorMsg);
            }
            return new ResponseDTO<>("200", result, null);
        } catch (Exception ex) {
            LOGGER.info("[colla] call itc mservice IHCSICloudCollaService.executeCloudCollaTask error.", ex);
            return new ResponseDTO<>("500", null, ex.getMessage());
        }
    }
}
