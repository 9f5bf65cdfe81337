// Stand-in for the platform's service dispatcher: calls a method of a business service of another module
// by name. The services known here are the stand-ins of those modules.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.scm.pmm.service.PmmGoodsInventoryService;

public class DispatchServiceHelper {
    private static final Map<String, Supplier<Object>> SERVICES = new HashMap<>();

    static {
        // Only this one service is registered, so a call to any other service fails with
        // IllegalArgumentException, whereas the platform dispatches to the services its deployed
        // modules provide.
        SERVICES.put("scm/pmm/IPmmGoodsInventoryService", PmmGoodsInventoryService::new);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Supplier<Object> service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalArgumentException("No service " + appId + "." + serviceName);
        }
        Object target = service.get();
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                try {
                    return m.invoke(target, params);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " on " + serviceName);
    }
}
