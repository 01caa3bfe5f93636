package kd.swc.hpdi.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Layout facts of the business-data bill entry grid.
 * <p>
 * The vertical layout has one row per business item (fields {@code bizitem} and {@code value}); the
 * horizontal layout, chosen by the template's {@code ishorizontal}, has one column per business
 * item, keyed {@code bizitem_<item id>}. The form records the grid page it shows in the page cache
 * under {@code entryentity_pageindex} (1-based) and {@code entryentity_pagerows}.
 */
public class BizDataBillEntryHelper {

    /** Prefix of a horizontal item column key. */
    private static final String HORIZONTAL_FIELD_PREFIX = "bizitem_";

    private static final String PAGE_INDEX_KEY = "entryentity_pageindex";

    private static final String PAGE_ROWS_KEY = "entryentity_pagerows";

    private BizDataBillEntryHelper() {
    }

    /**
     * Whether the bill's template shows one column per business item.
     */
    public static boolean isHorizontalTable(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        return bill != null && bill.getBoolean("bizitemgroup.ishorizontal");
    }

    /**
     * Index, within the whole entry, of the first row of the grid page shown.
     */
    public static int getCurrentPageStartRowIndex(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        if (pageCache == null) {
            return 0;
        }
        String pageIndex = pageCache.get(PAGE_INDEX_KEY);
        String pageRows = pageCache.get(PAGE_ROWS_KEY);
        if (SWCStringUtils.isEmpty(pageIndex) || SWCStringUtils.isEmpty(pageRows)) {
            return 0;
        }
        return Math.max(0, (Integer.parseInt(pageIndex.trim()) - 1) * Integer.parseInt(pageRows.trim()));
    }

    /**
     * Horizontal column key -> business item of the template.
     */
    public static Map<String, DynamicObject> getHorizontalBizItemMap(DynamicObject bizItemGroup) {
        Map<String, DynamicObject> result = new LinkedHashMap<>(16);
        DynamicObject group = BizDataHelper.loadBizItemGroup(bizItemGroup);
        if (group == null) {
            return result;
        }
        for (DynamicObject entry : group.getDynamicObjectCollection("entryentity")) {
            DynamicObject bizItem = entry.getDynamicObject("bizitem");
            if (bizItem != null) {
                result.put(HORIZONTAL_FIELD_PREFIX + bizItem.getLong("id"), bizItem);
            }
        }
        return result;
    }
}
