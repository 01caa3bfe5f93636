package kd.swc.hpdi.business.service;

import java.util.Map;

import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * Runs one app's cloud-collaboration task entries. The data of the response maps each task entry
 * id to its result ("success", "msg").
 */
public interface ICloudCollaExecuteService {

    ResponseDTO<Map<Long, Map<String, Object>>> execute(Map<String, Object> map);
}
