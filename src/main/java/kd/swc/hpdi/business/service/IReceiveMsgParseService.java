/*
 * Contract that turns one message receive log into a list of core HR message content entities.
 */
package kd.swc.hpdi.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;

/**
 * 消息解析接口
 *
 */
public interface IReceiveMsgParseService {
    List<CoreHRMessageContentEntity> parse(final DynamicObject msgReceiveLog);
}
