package kd.swc.hpdi.business.helper;

import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Data helpers bound to the business-data entities of this module.
 */
public class HPDIDataServiceHelper {

    /** 业务数据 */
    public static final SWCDataServiceHelper HPDI_BIZDATA_HELPER = new SWCDataServiceHelper("hpdi_bizdata");

    /** 业务数据关联关系 */
    public static final SWCDataServiceHelper HPDI_BIZDATARELATION_HELPER =
        new SWCDataServiceHelper("hpdi_bizdatarelation");

    /** 业务数据单分录（单条业务数据） */
    public static final SWCDataServiceHelper HPDI_BIZDATABILLENT_HELPER =
        new SWCDataServiceHelper("hpdi_bizdatabillent");

    private HPDIDataServiceHelper() {
    }
}
