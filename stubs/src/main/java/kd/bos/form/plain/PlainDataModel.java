/* Stand-in for the ERP platform (kd.bos): the in-memory data model of the plain form view. It holds
 * one bill and its entry rows. An entry is shown page by page when the page cache holds
 * "<entry>_pageindex" (from 1) and "<entry>_pagerows" (the form records the page it shows there). */
package kd.bos.form.plain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;

public class PlainDataModel implements IDataModel {

    /** The entry that row-indexed values go to when no entry declares the field (dynamic columns). */
    private static final String DEFAULT_ENTRY = "entryentity";

    private DynamicObject dataEntity;
    private final IPageCache pageCache;

    public PlainDataModel(DynamicObject dataEntity, IPageCache pageCache) {
        this.dataEntity = dataEntity;
        this.pageCache = pageCache;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** All rows of the entry, over every page. */
    public DynamicObjectCollection getAllEntryRows(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** The rows of the page now shown; the whole entry when it is not paged. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection all = getAllEntryRows(entryKey);
        int size = pageNumber(entryKey + "_pagerows", 0);
        if (all == null || size <= 0) {
            return all;
        }
        int from = Math.min(Math.max(0, (pageNumber(entryKey + "_pageindex", 1) - 1) * size), all.size());
        int to = Math.min(from + size, all.size());
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), dataEntity);
        page.addAll(all.subList(from, to));
        return page;
    }

    /** Sets a field of the row at rowIndex (counted within the whole entry) of the entry that has it. */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObjectCollection rows = getAllEntryRows(entryOf(key));
        if (rows == null) {
            dataEntity.set(key, value);
            return;
        }
        rows.get(rowIndex).set(key, value);
    }

    private int pageNumber(String cacheKey, int absent) {
        String text = pageCache.get(cacheKey);
        return text == null || text.trim().isEmpty() ? absent : Integer.parseInt(text.trim());
    }

    private String entryOf(String fieldKey) {
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) property).getItemType().getProperty(fieldKey) != null) {
                return property.getName();
            }
        }
        return DEFAULT_ENTRY;
    }
}
