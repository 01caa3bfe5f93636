/* Stand-in for the sibling module hbp: builds extension-point proxies. No extension is deployed on
 * the stand-in host, so every proxy runs the default implementation it was given. */
package kd.hr.hbp.business.service.diff;

import java.util.Collections;
import java.util.Map;

public final class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPointKey,
            Map<String, Object> filter) {
        return new HRPluginProxy<>(defaultImpl, Collections.<T>emptyList());
    }
}
