/*
 * Turns one received message-log record into collaboration tasks on a thread pool and writes the
 * outcome back to that record. createTaskByMsg submits a callable that splits the log into message
 * entities and handles each one in turn: it validates the entity, matches the business unit, and
 * finds an audited, enabled task arrangement whose referenced rules it also checks. Where the
 * arrangement has a verify configuration, it then generates verify bills. It builds the entity's
 * tasks through generateTaskCenter. Verify bills are saved together after the loop, and all tasks
 * are saved in one batch. The first exception aborts the run and marks the log failed with status
 * C, otherwise the log gets status B.
 */
package kd.swc.hpdi.business.msgreceive;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.basedata.BUValueHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.factory.CollaTaskServiceFactory;
import kd.swc.hpdi.business.service.ICollaTaskService;
import kd.swc.hpdi.common.entity.CollaResultEntity;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 消息接收中心中存在的消息体直接映射创建协作任务
 */
public class TaskCenterCreateAsyncHelper {

	/**
	 * Shared by every callable; records caught exceptions and the BU match result.
	 */
	private static final Log LOGGER = LogFactory.getLog(TaskCenterCreateAsyncHelper.class);

	/**
	 * Private so that only the holder class below creates the single instance.
	 */
	private TaskCenterCreateAsyncHelper() {

	}

	/**
	 * Holder class: the JVM initializes it on the first getInstance call, so the instance is
	 * created lazily and exactly once without explicit locking.
	 */
	private static class Load {

		private static final TaskCenterCreateAsyncHelper INSTANCE = new TaskCenterCreateAsyncHelper();
	}

	public static TaskCenterCreateAsyncHelper getInstance() {
		return Load.INSTANCE;
	}

	/**
	 * 创建任务的子线程
	 *
	 * @param msgReceiveLog 消息接收日志
	 * @return 异步返回结果
	 */
	public Future<CollaResultEntity<String>> createTaskByMsg(DynamicObject msgReceiveLog) {
		// Returns at once with a Future. Exceptions from the main processing are caught inside
		// call and come back as a fail result, not as an ExecutionException.
		return SWCThreadPoolFactory.getTaskCenterCreateThreadPool().submit(new TaskCenterCreateRunnable(msgReceiveLog));
	}

	/**
	 * Non-static inner class, so it can use the outer instance's getMapBU, matchTaskRuleDyobj,
	 * generateTaskCenter and saveTaskManagement.
	 */
	private class TaskCenterCreateRunnable implements Callable<CollaResultEntity<String>> {

		private DynamicObject msgReceiveObject;

		/**
		 * Filled only in the catch block of call, so it holds at most one message per run.
		 */
		private List<String> errorMsg = new ArrayList<>(10);

		TaskCenterCreateRunnable(DynamicObject msgReceiveObject) {
			this.msgReceiveObject = msgReceiveObject;
		}

		@Override
		public CollaResultEntity<String> call() {
			// One try covers all entities, so the first failing entity stops the loop, and nothing
			// collected so far is saved.
			try {
				List<CoreHRMessageContentEntity> msgs = HPDICollaMsgServiceHelper.getInstance().splitMsgReceiveLog(msgReceiveObject);
				// A log that splits into no entities is treated as a failure, not as an empty
				// success.
				if (msgs == null || msgs.isEmpty()) {
					throw new KDBizException(
							ResManager.loadKDString("此消息未拆分出有效的协作任务。", "TaskCenterCreateAsyncHelper_3", "swc-hpdi-business", new Object[0]));
				}
				// Tasks from every entity are gathered here so they can be saved in a single batch
				// after all entities pass.
				List<DynamicObject> tasks = new ArrayList<>(msgs.size());
				//需要审核单据的数据
				List<Map<String, Object>> verifyBills = new ArrayList<>(msgs.size());
				for (int i = 0; i < msgs.size(); i++) {
					CoreHRMessageContentEntity msgEntity = msgs.get(i);
					Map<String, Object> validateResult = HPDICollaMsgServiceHelper.getInstance().validateMsgEntity(msgEntity);
					// A missing "success" key unboxes null and throws a NullPointerException,
					// which the catch below also records as a failure.
					if (!(Boolean) validateResult.get("success")) {
						throw new KDBizException((String) validateResult.get("msg"));
					}

					DynamicObject bu = getMapBU(msgReceiveObject, msgEntity);
					if (bu == null) {
						throw new KDBizException(ResManager.loadKDString("“算发薪管理组织”匹配失败。", "TaskCenterCreateAsyncHelper_4", "swc-hpdi-business", new Object[0]));
					}
					DynamicObject taskRule = matchTaskRuleDyobj(msgReceiveObject, Long.valueOf(bu.getLong("id")));
					// 判断是否有对应的协作任务编排接收此消息体，没有配置时消息体标识为失败
					validateTaskRule(taskRule, bu);

					Map<Long, String> taskVerifyConfig = CollaMsgVerifyBillHelper.getInstance().getTaskVerifyConfig(taskRule);
					// Only arrangements with a verify configuration produce verify bills; others
					// build tasks with an empty app set.
					if (!CollectionUtils.isEmpty(taskVerifyConfig)) {
						Map<String, Object> verifyBillResult = CollaMsgVerifyBillHelper.getInstance().generateVerifyBill(taskRule, msgReceiveObject, msgEntity, bu, i + 1);
						if (!(Boolean) verifyBillResult.get("success")) {
							throw new KDBizException((String) verifyBillResult.get("msg"));
						}
						String resultCode = (String) verifyBillResult.get("code");
						// Only the MUST_VERIFY code adds bill data to the summary save.
						// getVerifyApp still reads the same "data" key for any code.
						if ("MUST_VERIFY".equalsIgnoreCase(resultCode)) {
							List<Map<String, Object>> dataResult = (List<Map<String, Object>>) verifyBillResult.get("data");
							if (!CollectionUtils.isEmpty(dataResult)) {
								verifyBills.addAll(dataResult);
							}
						}
						// The app numbers found on the generated verify bills are passed as the
						// blackAppNumberSet of each task.
						tasks.addAll(getTask(i, msgEntity, bu, taskRule, getVerifyApp(verifyBillResult, taskRule)));
					} else {
						tasks.addAll(getTask(i, msgEntity, bu, taskRule, Collections.emptySet()));
					}
				}
				//统一保存审核单据
				if (!CollectionUtils.isEmpty(verifyBills)) {
					// Bills are saved once, after every entity has been processed. If task saving
					// then fails, these bills are already stored.
					CollaMsgVerifyBillHelper.getInstance().saveSummaryVerifyBills(verifyBills);
				}
				//保存协作任务
				if (!CollectionUtils.isEmpty(tasks)) {
					// If every getTask call returned an empty list, this save is skipped and the
					// log is still marked successful.
					CollaResultEntity<String> saveTaskManagement = saveTaskManagement(tasks);
					if (!saveTaskManagement.isSuccess()) {
						throw new KDBizException(saveTaskManagement.getMsg());
					}
				}
			} catch (Exception e) {
				LOGGER.error(e);
				// The exception message becomes the error; an exception without a message adds
				// null, which the join below renders as "null".
				errorMsg.add(e.getMessage());
			}
			//发生错误
			if (!errorMsg.isEmpty()) {
				fail(msgReceiveObject, errorMsg);
				// The caller gets the full joined message, while fail() stores at most 255
				// characters on the log.
				return new CollaResultEntity().fail(errorMsg.stream().collect(Collectors.joining(System.lineSeparator())));
			}
			//没有异常标识成功
			success(msgReceiveObject);
			return new CollaResultEntity().success(null);
		}

		/**
		 * 获取审核单据中的审核应用编码
		 *
		 * @param verifyBillResult 审核单据的结果
		 * @param taskRule   任务规则
		 * @return 审核应用编码集合
		 */
		private Set<String> getVerifyApp(Map<String, Object> verifyBillResult, DynamicObject taskRule) {
			// A missing "data" key gives an empty list. Each row's "verifyBill" is cast to
			// DynamicObject and its verifyapp numbers are merged. For example, bills with apps {A,
			// B} and {B} give {A, B}.
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) MapUtils.getObject(verifyBillResult, "data", Collections.emptyList());
			List<DynamicObject> verifyBill = dataList.stream()
					.map(x -> (DynamicObject) MapUtils.getObject(x, "verifyBill"))
					.collect(Collectors.toList());
			Set<String> result = new HashSet<>(16);
			for (DynamicObject dynamicObject : verifyBill) {
				DynamicObjectCollection verifyApp = dynamicObject.getDynamicObjectCollection("verifyapp");
				// Bills without a verifyapp entry add nothing.
				if (CollectionUtils.isEmpty(verifyApp)) {
					continue;
				}
				result.addAll(verifyApp.stream()
						.map(x -> x.getString("fbasedataid.number"))
						.collect(Collectors.toSet()));
			}
			return result;
		}

		/**
		 * 校验协作任务编排及其引用的协作规则、字段规则是否为已审核且可用
		 *
		 * @param taskRule 协作任务编排
		 * @param bu       算发薪管理组织
		 */
		private void validateTaskRule(DynamicObject taskRule, DynamicObject bu) {
			// A missing arrangement fails with a message naming the business unit.
			if (taskRule == null) {
				throw new KDBizException(ResManager.loadKDString("没有匹配到创建组织为“{0}”的协作任务编排。", "TaskCenterCreateAsyncHelper_5", "swc-hpdi-business", bu.getString("name")));
			}
			String trNumber = taskRule.getString("number");
			List<String> errorMsg = new ArrayList<>(10);
			DynamicObjectCollection entryEntity = taskRule.getDynamicObjectCollection("entryentity");
			//协作规则 ，需要判断是否正常
			Map<String, Set<Long>> queryParam = new HashMap<>();
			for (DynamicObject entry : entryEntity) {
				String crClass = entry.getString("collaruletype");
				long crId = entry.getLong("collarule.id");
				if (SWCStringUtils.isEmpty(crClass) || crId == 0) {
					continue;
				}
				Set<Long> crIdSet = queryParam.computeIfAbsent(crClass, x -> new HashSet<>(16));
				crIdSet.add(crId);
			}
			// The result is indexed by class and id, which the second loop uses for lookups.
			Table<String, Long, DynamicObject> crTable = HPDICloudCollaHelper.getInstance().queryMultiClassObject(queryParam, "id,name,number,enable,status,frfieldrule.id,frfieldrule.enable,frfieldrule.status,frfieldrule.name,frfieldrule.number");
			for (DynamicObject entry : entryEntity) {
				String crClass = entry.getString("collaruletype");
				long crId = entry.getLong("collarule.id");
				if (SWCStringUtils.isEmpty(crClass) || crId == 0) {
					continue;
				}
				DynamicObject cr = crTable.get(crClass, crId);
				// A rule id the query did not return is skipped without an error.
				if (cr == null) {
					continue;
				}
				// A rule must have status "C" and enable "1", the same values matchTaskRuleDyobj
				// requires of the arrangement.
				if (!"C".equalsIgnoreCase(cr.getString("status")) || !"1".equalsIgnoreCase(cr.getString("enable"))) {
					errorMsg.add(ResManager.loadKDString("协作任务编排“{0}”所引用的协作规则“{1}”不是已审核且可用状态，请提交审核或启用后再试。",
							"TaskCenterCreateAsyncHelper_8", "swc-hpdi-business", trNumber, cr.getString("number")));
				}
				DynamicObjectCollection crEntry = cr.getDynamicObjectCollection("entryentity");
				if (CollectionUtils.isEmpty(crEntry)) {
					continue;
				}
				for (DynamicObject crEntryRow : crEntry) {
					//字段规则
					DynamicObjectCollection frEntry = crEntryRow.getDynamicObjectCollection("fieldrulesubentryentity");
					if (CollectionUtils.isEmpty(frEntry)) {
						continue;
					}
					for (DynamicObject frRow : frEntry) {
						DynamicObject frObject = frRow.getDynamicObject("frfieldrule");
						// A field rule passes when it is absent, or when it is both "C" and "1".
						// Otherwise an error naming its number is added.
						if (frObject == null || ("C".equalsIgnoreCase(frObject.getString("status")) && "1".equalsIgnoreCase(frObject.getString("enable")))) {
							continue;
						}
						errorMsg.add(ResManager.loadKDString("协作任务编排“{0}”所引用的协作规则“{1}”不是已审核且可用状态，请提交审核或启用后再试。",
								"TaskCenterCreateAsyncHelper_9", "swc-hpdi-business", trNumber, frObject.getString("number")));
					}
				}
			}
			// All problems found are raised together as one line-separated message, not just the
			// first one.
			if (!CollectionUtils.isEmpty(errorMsg)) {
				throw new KDBizException(errorMsg.stream().collect(Collectors.joining(System.lineSeparator())));
			}
		}

		private List<DynamicObject> getTask(int index, CoreHRMessageContentEntity msgEntity, DynamicObject bu, DynamicObject taskRule, Set<String> blackAppNumberSet) {
			HPDICollaMsgServiceHelper instance = HPDICollaMsgServiceHelper.getInstance();
			// The depemp map supplies the adminorg_id and dutyworkroles_id values used below.
			Map<String, Object> depEmp = instance.getDepemp(msgEntity.getDepempId(), null, null);
			// Bound to the arrangement's entity name so that the version record can be loaded from
			// the same entity.
			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(taskRule.getDataEntityType().getName());
			Map<String, Object> fieldDataMap = new HashMap<>();
			fieldDataMap.put("executeType", "auto");
			// One-based: the first entity of a log gets sequence 1.
			fieldDataMap.put("executeSeq", index + 1);
			fieldDataMap.put("flowType", msgEntity.getFlowType());
			fieldDataMap.put("changeTime", msgEntity.getEffectTime());
			fieldDataMap.put("orgTeam", depEmp.get("adminorg_id"));
			fieldDataMap.put("dutyWorkRole", depEmp.get("dutyworkroles_id"));
			fieldDataMap.put("taskArrange", taskRule);
			// The version object is loaded by the arrangement's sourcevid with the history select
			// properties of its type.
			fieldDataMap.put("taskArrangeV", serviceHelper.generateDynamicObject(taskRule.getLong("sourcevid"), SWCHisBaseDataHelper.getSelectProperties(taskRule.getDynamicObjectType().getName())));
			fieldDataMap.put("bu", bu);
			fieldDataMap.put("msgReceiveLog", msgReceiveObject);
			fieldDataMap.put("personId", msgEntity.getPersonId());
			fieldDataMap.put("employeeId", msgEntity.getEmployeeId());
			fieldDataMap.put("blackAppNumberSet", blackAppNumberSet);
			fieldDataMap.put("depempId", msgEntity.getDepempId());
			fieldDataMap.put("cmpempId", msgEntity.getComempId());
			return generateTaskCenter(fieldDataMap);
		}

		private void success(DynamicObject msgRecieveLog) {
			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpdi_msgreceive");
			// Status "B" marks the log as having its tasks created.
			msgRecieveLog.set("taskcreatestatus", "B");
			serviceHelper.update(new DynamicObject[] { msgRecieveLog });
		}

		private void fail(DynamicObject msgRecieveLog, List<String> msgs) {
			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpdi_msgreceive");
			String msg = "";
			if (!CollectionUtils.isEmpty(msgs)) {
				msg = msgs.stream().collect(Collectors.joining(System.lineSeparator()));
			}
			msgRecieveLog.set("taskcreatestatus", "C");
			// Truncates to 255 characters; for example, a 300-character message keeps its first
			// 255.
			if (SWCStringUtils.isNotEmpty(msg) && msg.length() > 255) {
				msg = msg.substring(0, 255);
			}
			msgRecieveLog.set("errormsg", msg);
			serviceHelper.update(new DynamicObject[] { msgRecieveLog });
		}
	}

	/**
	 * 获取对应的协作任务数据
	 *
	 * @param fieldDataMap 值map
	 * @return 创建的协作任务列表
	 */
	public List<DynamicObject> generateTaskCenter(Map<String, Object> fieldDataMap) {
		// 获取对应的协作任务
		String collaTaskEntityCode = null;
		// A null map or a missing "taskArrange" leaves the code null, and it is passed to the
		// factory as is.
		if (fieldDataMap != null) {
			Object taskArrange = fieldDataMap.get("taskArrange");
			if (taskArrange != null) {
				collaTaskEntityCode = HPDICloudCollaHelper.getInstance().matchCollaTaskNumber(((DynamicObject) taskArrange).getDataEntityType().getName());
			}
		}
		ICollaTaskService service = CollaTaskServiceFactory.getService(collaTaskEntityCode);
		// The service chosen by the arrangement's entity builds the task objects from the map;
		// saving happens separately.
		return service.createCollaTaskEachAppFromMap(fieldDataMap);
	}

	/**
	 * 保存协作任务动态对象
	 *
	 * @param tasks DynamicObject对象列表
	 * @return 保存结果
	 */
	public CollaResultEntity<String> saveTaskManagement(List<DynamicObject> tasks) {
		// Null or empty input returns a fail result instead of calling the batch save. call only
		// invokes this with a non-empty list.
		if (tasks != null && !tasks.isEmpty()) {
			return TaskCenterDataHelper.batchSaveTask(tasks);
		}
		return new CollaResultEntity().fail(
				ResManager.loadKDString("当前没有有效的协作任务需要保存。", "TaskCenterCreateAsyncHelper_7", "swc-hpdi-business", new Object[0]));
	}

	/**
	 * 获取消息实体中BU值
	 *
	 * @param msgRecieveLog 消息接收日志
	 * @param msgEntity     消息实体
	 * @return 返回BU动态对象
	 */
	private DynamicObject getMapBU(DynamicObject msgRecieveLog, CoreHRMessageContentEntity msgEntity) {
		String msgSubNo = msgRecieveLog.getString("msgsubno");
		// The BU is matched from the log's msgsubno together with the entity. Null is returned
		// when the map is null or empty.
		Map<String, Object> buMap = BUValueHelper.matchHrBu(msgSubNo, msgEntity);
		LOGGER.info("[colla]:getMapBU buMap = {}", buMap);

		if (null != buMap && !buMap.isEmpty()) {
			return (DynamicObject) buMap.get("hrbu");
		}

		return null;
	}

	/**
	 * 获取对应协作消息的任务分配动态对象
	 *
	 * @param orgMsgReceiveCenterDyobj 消息接收日志
	 * @param buId                     BUID
	 * @return 对应的任务分配动态对象
	 */
	private DynamicObject matchTaskRuleDyobj(DynamicObject orgMsgReceiveCenterDyobj, Long buId) {
		return matchTaskRuleDyobj(orgMsgReceiveCenterDyobj.getString("msgsubno"), buId);
	}

	public DynamicObject matchTaskRuleDyobj(String msgSubNo, Long buId) {
		return matchTaskRuleDyobj(msgSubNo, buId, null);
	}

	public DynamicObject matchTaskRuleDyobj(String msgSubNo, Long buId, String currentTaskArrangeName) {
		// A blank entity name falls back to the current task-arrangement entity from
		// HPDICloudCollaHelper.
		if (SWCStringUtils.isEmpty(currentTaskArrangeName)) {
			currentTaskArrangeName = HPDICloudCollaHelper.getInstance().getCurrentTaskArrangeNumber();
		}
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(currentTaskArrangeName);
		// Matches on creating organization, subscriber msgsubno, audited status "C" and enable
		// "1".
		QFilter qFilter = new QFilter("createorg", "=", buId);
		qFilter.and(new QFilter("msgsubscriber.msgsubno", "=", msgSubNo));
		qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(new QFilter("enable", "=", "1"));
		// Adds BaseDataHisHelper's current-history condition to the same filter before the
		// single-record query.
		BaseDataHisHelper.addHisCurrFilter(qFilter);
		return serviceHelper.queryOne(SWCHisBaseDataHelper.getSelectProperties(currentTaskArrangeName), new QFilter[] { qFilter });
	}
}
