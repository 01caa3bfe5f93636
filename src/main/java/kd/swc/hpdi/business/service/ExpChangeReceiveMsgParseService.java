/*
 * Parses a dispatch record change message log by bill number. The base64 content map supplies
 * billNo, and the bill's data is fetched through the hrcs getDataBySub service using a billno
 * filter. Each returned row is converted into a message content entity and stamped with the log's
 * message action and action type ids. Empty content, a missing bill number or a failing service
 * call all yield an empty list, and the instance is a singleton created lazily through a holder
 * class.
 */
package kd.swc.hpdi.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 驻外单变动消息解析服务
 */
public class ExpChangeReceiveMsgParseService implements IReceiveMsgParseService {
	private static final Log LOGGER = LogFactory.getLog(ExpChangeReceiveMsgParseService.class);

	/**
	 * Passed as the first argument to getDataBySub to select which query runs.
	 */
	private static final Long EXP_BILL_QUERY_API_ID = 1449239926729140224L;

	private ExpChangeReceiveMsgParseService() {
	}

	/**
	 *
	 * 驻外单专用变动消息解析服务 + 构造类单例创建消息解析服务
	 */
	private static class Load {
		private static final ExpChangeReceiveMsgParseService INSTANCE = new ExpChangeReceiveMsgParseService();
	}

	/**
	 * 只是在用到时才加载内部类
	 * 
	 * @return
	 */
	public static ExpChangeReceiveMsgParseService getInstance() {
		return ExpChangeReceiveMsgParseService.Load.INSTANCE;
	}

	@Override
	public List<CoreHRMessageContentEntity> parse(final DynamicObject msgReceiveLog) {

		String data = msgReceiveLog.getString("msgcontent");
		if (SWCStringUtils.isEmpty(data)) {
			return new ArrayList<>(1);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> contentMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(data);

		String billNo = (String) contentMap.get("billNo");
		if (SWCStringUtils.isEmpty(billNo)) {
			return new ArrayList<>(1);
		}

		// Filters on the same billNo that was checked above.
		QFilter billNoFilter = new QFilter("billno", "=", contentMap.get("billNo"));
		try {
			// Any exception from the call or from conversion is caught and logged, and the method
			// then falls through to an empty list.
			List<Map<String, Object>> result = (List<Map<String, Object>>) SWCMServiceUtils.invokeHRMPService("hrcs",
					"IHRCSMsgService", "getDataBySub",
					new Object[] { ExpChangeReceiveMsgParseService.EXP_BILL_QUERY_API_ID, billNoFilter, null });
			LOGGER.info(
					"[colla] call hrcs IHRCSMsgService.getDataBySub result EXP_BILL_QUERY_API_ID = {}"
							, ExpChangeReceiveMsgParseService.EXP_BILL_QUERY_API_ID);
            return parseResult(result,msgReceiveLog);
		} catch (Exception ex) {
			LOGGER.info("[colla] call hrcs IHRCSMsgService.getDataBySub error.", ex);
		}
		return new ArrayList<>(1);
	}

	/**
	 * Returns null when the service gives no rows; otherwise it returns one entity per row.
	 */
	private List<CoreHRMessageContentEntity> parseResult(final List<Map<String, Object>> result, final DynamicObject msgReceiveLog) {
		if (CollectionUtils.isEmpty(result)) {
			return null;
		}

        // 业务行动/类别为消息行动一级类别的行动/类型引用
        Long bizActionId = msgReceiveLog.getLong("msgaction.id");
        Long bizCategoryId = msgReceiveLog.getLong("msgaction.actiontype.id");
		// peek stamps the same action and category ids onto every converted entity.
		return result.stream().map(this::convert).peek(item->{
		    item.setBizActionId(bizActionId);
		    item.setBizCategoryId(bizCategoryId);
		}).collect(Collectors.toList());

	}

	private CoreHRMessageContentEntity convert(final Map<String, Object> data) {
		CoreHRMessageContentEntity coreHRMessageContentEntity = new CoreHRMessageContentEntity();

		// Rows carry no flow type, so "0" is used for all of them.
		coreHRMessageContentEntity.setFlowType("0");
		Object personId = data.get("ham_dispatchrecordchg.person");
		coreHRMessageContentEntity.setPersonId(personId);

		Object depEmpId = data.get("ham_dispatchrecordchg.depemp");
		coreHRMessageContentEntity.setDepempId(depEmpId);

		Object employeeId = data.get("ham_dispatchrecordchg.depemp.employee");
		coreHRMessageContentEntity.setEmployeeId(employeeId);
		// The version ids reuse the same raw ids, because this data has no separate vid.
		coreHRMessageContentEntity.setPersonVId(personId);
		coreHRMessageContentEntity.setDepempVId(depEmpId);
		coreHRMessageContentEntity.setEmployeeVId(employeeId);
		coreHRMessageContentEntity.setBillNo(data.get("ham_dispatchrecordchg.billno"));
		coreHRMessageContentEntity.setEffectTime(data.get("ham_dispatchrecordchg.startdate"));

		return coreHRMessageContentEntity;
	}
}
