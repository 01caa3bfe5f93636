/* Stand-in for the sibling module hsbp: calls of other apps' micro services, handed on to DispatchServiceHelper. */
package kd.swc.hsbp.common.util;

import kd.bos.servicehelper.DispatchServiceHelper;

public final class SWCMServiceUtils {

    private SWCMServiceUtils() {
    }

    /** A service of an HR master-data platform app (cloud hrmp). */
    public static Object invokeHRMPService(String app, String service, String method, Object... args) {
        return invokeBizService("hrmp", app, service, method, args);
    }

    /** A service of another payroll (swc) app. */
    public static Object invokeSWCService(String app, String service, String method, Object... args) {
        return invokeBizService("swc", app, service, method, args);
    }

    /** A service of a social-insurance and tax (sit) app. */
    public static Object invokeSITService(String app, String service, String method, Object... args) {
        return invokeBizService("sit", app, service, method, args);
    }

    /** A service of app in cloud; the cloud names the service factory. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return DispatchServiceHelper.invokeService(cloud, app, service, method, args);
    }
}
