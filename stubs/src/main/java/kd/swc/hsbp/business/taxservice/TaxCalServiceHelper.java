/* Stand-in for the sibling module hsbp: the tax-calculation settings, read from the store (entity hsbs_taxcalsetting). */
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class TaxCalServiceHelper {

    /** One row per country: country (reference to bd_country), enabletaxcal (boolean). */
    public static final String ENTITY_TAX_CAL_SETTING = "hsbs_taxcalsetting";

    private TaxCalServiceHelper() {
    }

    /** Whether tax cloud calculation is enabled for the country; false when no setting is stored. */
    public static boolean getTaxCalEnableStatusByCountryId(long countryId) {
        DynamicObject setting = new SWCDataServiceHelper(ENTITY_TAX_CAL_SETTING).queryOne("country,enabletaxcal",
            new QFilter[] {new QFilter("country.id", "=", countryId)});
        return setting != null && setting.getBoolean("enabletaxcal");
    }
}
