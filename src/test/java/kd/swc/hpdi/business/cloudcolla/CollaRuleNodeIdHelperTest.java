/*
 * Tests the node id format of rule trees: a level, a two-digit type and the core segments are
 * joined by "#", and each parser reads the segments back by position.
 */
package kd.swc.hpdi.business.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class CollaRuleNodeIdHelperTest {

    private final CollaRuleNodeIdHelper helper = CollaRuleNodeIdHelper.getInstance();

    @Test
    void builtIdsParseBack() {
        String id = helper.genObjectFieldNodeId("L4", 1L, 2L, "ent", "fld", true);
        assertEquals("L4#04#1#2#ent#fld#true", id);
        // Pairs seven key names with the split segments by position, so parseNodeId must return
        // every value as text, even the flag "true".
        Map<String, Object> expected = new HashMap<>();
        String[] keys = {"level", "type", "actionId", "operateId", "entityNumber", "fieldNumber", "isMustInput"};
        String[] values = id.split("#");
        for (int i = 0; i < keys.length; i++) {
            expected.put(keys[i], values[i]);
        }
        assertEquals(expected, helper.parseNodeId(id));
        assertEquals(Optional.of("fld"), helper.parseFieldNumber(id));
        assertEquals(Optional.of("true"), helper.parseIsMustInput(id));
        // Core info drops the level, the type and the trailing must-input flag.
        assertEquals("1#2#ent#fld", helper.parseCoreInfoStr(id));
        assertEquals("L3#03#1#2#e#p#false", helper.genExeParamNodeId(1L, 2L, "e", "p", false));
        assertEquals("L2#02#1#2#e", helper.genOperateObjectNodeId(1L, 2L, "e"));
        assertEquals("L3#10#1#2#e", helper.genKeyFieldNodeId(1L, 2L, "e"));
        assertEquals("L3#11#1#2#e", helper.genNormalFieldNodeId(1L, 2L, "e"));
        assertTrue(helper.isField(id));
        // An execute-param node of type 03 also counts as a field, not only type 04.
        assertTrue(helper.isField(helper.genExeParamNodeId(1L, 2L, "e", "p", true)));
    }

    @Test
    void shortIdsAndLevelChange() {
        String action = helper.genActionNodeId(5L);
        assertEquals("L1#01#5", action);
        // A short id yields only the keys it has segments for: level, type and actionId.
        assertEquals(3, helper.parseNodeId(action).size());
        assertEquals(Optional.of("5"), helper.parseActionId(action));
        assertEquals(Optional.empty(), helper.parseOperateId(action));
        assertEquals("5", helper.parseCoreInfoStr(action));
        assertFalse(helper.isField(action));
        // Empty and null ids give false and an empty map rather than an exception.
        assertFalse(helper.isField(""));
        assertTrue(helper.parseNodeId(null).isEmpty());
        assertEquals(Optional.of("L1"), helper.parseLevel("L1"));
        assertEquals(Optional.empty(), helper.parseType("L1"));

        // reGen swaps only the leading level segment; an id led by something else, like "X", comes
        // back unchanged, and an empty id gives no result.
        assertEquals(Optional.of("L2#04#1#2#e#f#true"), helper.reGen("L3#04#1#2#e#f#true", "L2"));
        assertEquals(Optional.of("X#04#1"), helper.reGen("X#04#1", "L2"));
        assertEquals(Optional.empty(), helper.reGen("", "L2"));
    }
}
