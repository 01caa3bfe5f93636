/*
 * Builds and takes apart the '#'-joined node ids of collaboration rule trees, shaped
 * level#type#actionId#operateId#entityNumber#fieldNumber#isMustInput. Each gen method fixes a
 * level and a two-digit type for its kind of node and passes the parts on to generateNodeId.
 * parseNodeId and the parse methods read the same parts back by position after splitting on '#',
 * so a part that itself contains '#' shifts every later position. reGen swaps the level prefix,
 * and parseCoreInfoStr strips the prefix and the trailing flag. The instance holds no state and is
 * reached through getInstance.
 */
package kd.swc.hpdi.business.cloudcolla;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>节点id帮助类</p>
 *
 * 描述：提供节点id生成、节点id解析等功能，方便节点移动扩展
 *
 */
public class CollaRuleNodeIdHelper {
    private static final Log LOGGER = LogFactory.getLog(CollaRuleNodeIdHelper.class);

    private CollaRuleNodeIdHelper() {
    }

    /**
     * 单例持有类
     */
    private static class Load {
        /**
         * Holder-class idiom: the JVM creates INSTANCE only when Load is first touched, which
         * happens in getInstance, and class initialisation makes that creation happen once even
         * under concurrent calls.
         */
        private static final CollaRuleNodeIdHelper INSTANCE = new CollaRuleNodeIdHelper();
    }

    /**
     * 获取单例
     */
    public static CollaRuleNodeIdHelper getInstance() {
        return Load.INSTANCE;
    }

    /**
     * 生成动作节点nodeId
     * 格式L1#01#actionId
     */
    public String genActionNodeId(Long actionId) {
        // A null actionId becomes the text "null" through String.valueOf, so the id still has
        // three parts; for example, 5L gives L1#01#5.
        return generateNodeId("L1", "01", String.valueOf(actionId));
    }

    /**
     * 生成关键字节点nodeId
     * 格式L3#10#actionId#operateId#entityNumber
     */
    public String genKeyFieldNodeId(Long actionId, Long operateId, String objectNumber) {
        return generateNodeId("L3", "10", String.valueOf(actionId), String.valueOf(operateId), objectNumber);
    }

    /**
     * 生成数据字段节点nodeId
     * 格式L3#11#actionId#operateId#entityNumber
     */
    public String genNormalFieldNodeId(Long actionId, Long operateId, String objectNumber) {
        return generateNodeId("L3", "11", String.valueOf(actionId), String.valueOf(operateId), objectNumber);
    }

    /**
     * 生成操作对象节点nodeId
     * 格式L2#02#actionId#operateId#entityNumber
     */
    public String genOperateObjectNodeId(Long actionId, Long operateId, String objectNumber) {
        return generateNodeId("L2", "02", String.valueOf(actionId), String.valueOf(operateId), objectNumber);
    }

    /**
     * 生成执行参数节点nodeId
     * 格式L3#03#actionId#operateId#entityNumber#exeParam#isMustInput
     */
    public String genExeParamNodeId(Long actionId, Long operateId, String objectNumber,
                                                 String exeParam, Boolean isMustInput) {
        // isMustInput is written as "true" or "false" (or "null"), which is the suffix
        // parseCoreInfoStr later strips; for example, (1, 2, "e", "p", true) gives
        // L3#03#1#2#e#p#true.
        return generateNodeId("L3", "03", String.valueOf(actionId), String.valueOf(operateId),
                objectNumber, exeParam, String.valueOf(isMustInput));
    }

    /**
     * 生成对象字段节点nodeId
     * 格式Lx#04#actionId#operateId#entityNumber#fieldNumber#isMustInput
     */
    public String genObjectFieldNodeId(String level, Long actionId, Long operateId, String objectNumber,
                                                     String fieldNumber, Boolean isMustInput) {
        return generateNodeId(level, "04", String.valueOf(actionId), String.valueOf(operateId),
                objectNumber, fieldNumber, String.valueOf(isMustInput));
    }

    /**
     * 内部使用，生成nodeId
     */
    public String generateNodeId(String level, String type, String... data) {
        StringJoiner joiner = new StringJoiner("#");
        // An empty level or type is left out rather than written as an empty part, which moves
        // every data part one position forward. The positional parsers below count from the level,
        // so they only read ids built with both present.
        if (!SWCStringUtils.isEmpty(level)) {
            joiner.add(level);
        }
        if (!SWCStringUtils.isEmpty(type)) {
            joiner.add(type);
        }
        // Data parts are added as given, with no escaping of '#' and no skipping of empty values,
        // so an empty part shows up as two adjacent separators.
        for (CharSequence cs : data) {
            joiner.add(cs);
        }
        return joiner.toString();
    }

    /**
     * 解析nodeId，将取到的nodeId解析为map，key包括level、type、actionId、operateId、entityNumber、fieldNumber、isMustInput
     */
    public Map<String, Object> parseNodeId(String nodeId) {
        if (SWCStringUtils.isEmpty(nodeId)) {
            return Collections.emptyMap();
        }
        // String.split drops trailing empty parts, and keys beyond the part count are simply
        // absent; for example, L1#01#5 gives only level, type and actionId. All values stay
        // strings.
        String[] split = nodeId.split("#");
        Map<String, Object> result = new HashMap<>(16);
        if (split.length >= 1) {
            result.put("level", split[0]);
        }
        if (split.length >= 2) {
            result.put("type", split[1]);
        }
        if (split.length >= 3) {
            result.put("actionId", split[2]);
        }
        if (split.length >= 4) {
            result.put("operateId", split[3]);
        }
        if (split.length >= 5) {
            result.put("entityNumber", split[4]);
        }
        if (split.length >= 6) {
            result.put("fieldNumber", split[5]);
        }
        if (split.length >= 7) {
            result.put("isMustInput", split[6]);
        }
        return result;
    }

    public Optional<String> parseLevel(String nodeId){
        return parseData(nodeId, 1);
    }
    /**
     * 从nodeId中，解析出节点类型
     */
    public Optional<String> parseType(String nodeId) {
        return parseData(nodeId, 2);
    }

    /**
     * 从nodeId中，解析出actionId
     */
    public Optional<String> parseActionId(String nodeId) {
        return parseData(nodeId, 3);
    }

    /**
     * 从nodeId中，解析出operateId
     */
    public Optional<String> parseOperateId(String nodeId) {
        return parseData(nodeId, 4);
    }

    /**
     * 从nodeId中，解析出entityNumber
     */
    public Optional<String> parseEntityNumber(String nodeId) {
        return parseData(nodeId, 5);
    }

    /**
     * 从nodeId中，解析出fieldNumber
     */
    public Optional<String> parseFieldNumber(String nodeId) {
        return parseData(nodeId, 6);
    }

    /**
     * 从nodeId中，解析出是否必填
     */
    public Optional<String> parseIsMustInput(String nodeId) {
        return parseData(nodeId, 7);
    }

    /**
     * 将level重新赋值
     */
    public Optional<String> reGen(String nodeId,String level){
        if(SWCStringUtils.isEmpty(nodeId)){
            return Optional.empty();
        }
        // Only a leading 'L', one digit and '#' are replaced, by the new level plus the rule-id
        // separator constant. An id without that prefix comes back unchanged inside the Optional.
        return Optional.of(nodeId.replaceFirst("^L\\d#",level+ PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR));
    }

    /**
     * 内部使用，按位置(从1开始)取nodeId中的一段
     */
    private Optional<String> parseData(String nodeId, int pos) {
        if (SWCStringUtils.isEmpty(nodeId)) {
            return Optional.empty();
        }
        String[] split = nodeId.split("#");
        // pos is 1-based, so pos 3 reads split[2]; a pos past the last part gives an empty
        // Optional rather than an exception.
        if (split.length >= pos) {
            return Optional.of(split[pos - 1]);
        }
        return Optional.empty();
    }

    /**
     * 去掉nodeId开头的层级、类型以及结尾的是否必填标识
     * 例：L3#04#{actionId}#{operateId}#{entity}#{field}#true -> {actionId}#{operateId}#{entity}#{field}
     */
    public String parseCoreInfoStr(String nodeId) {
        // 先去掉结尾
        if(SWCStringUtils.isEmpty(nodeId)){
            // An empty or null id is returned as it came in.
            return nodeId;
        }
        // Only a final #true or #false is removed, then a one-digit level and a two-digit type;
        // for example, L1#01#5 reduces to 5, while a longer level or type is kept.
        String replace = nodeId.replaceAll("(#true|#false)$","");
        // 去掉开头
        return replace.replaceAll("^L\\d#\\d{2}#","");
    }

    /**
     * 是否为字段节点(对象字段或执行参数)
     */
    public boolean isField(String nodeId) {
        // Types 03 and 04 are compared case-insensitively; an empty id, or one with no type part,
        // counts as not a field.
        return parseType(nodeId).filter(item -> "03".equalsIgnoreCase(item) || "04".equalsIgnoreCase(item))
                .isPresent();
    }
}
