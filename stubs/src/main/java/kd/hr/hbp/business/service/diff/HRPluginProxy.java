/* Stand-in for the sibling module hbp: a proxy over the extension plug-ins of one extension point. */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultImpl;
    private final List<T> plugins;

    HRPluginProxy(T defaultImpl, List<T> plugins) {
        this.defaultImpl = defaultImpl;
        this.plugins = plugins == null ? Collections.emptyList() : plugins;
    }

    /**
     * Applies fn to each registered plug-in, which replace the default implementation; with no
     * plug-in registered, applies it to the default implementation. Returns the results in order.
     */
    public <R> List<R> callReplaceIfPresent(Function<T, R> fn) {
        List<R> results = new ArrayList<>();
        if (plugins.isEmpty()) {
            results.add(fn.apply(defaultImpl));
            return results;
        }
        for (T plugin : plugins) {
            results.add(fn.apply(plugin));
        }
        return results;
    }
}
