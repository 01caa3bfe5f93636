package kd.swc.hpdi.business.service;

import java.util.Map;

import kd.swc.hpdi.common.entity.ResponseDTO;

/**
 * One step of passing a person-info revision on. Returns code "200" when done, "500" with a
 * message otherwise; never throws.
 */
public interface IEmpInfoReviseTask {

    ResponseDTO<String> execute(String reviseNumber, Map<String, Object> param);
}
