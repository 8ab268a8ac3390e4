// Stands in for the host platform: calls a business service, the class that eb-metadata.json's "services" names.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.entity.EntityMetadataCache;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /**
     * cloudId and appId are ignored here, while the platform uses them to find the service's app;
     * methods are matched by name and parameter count only.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = EntityMetadataCache.getServiceClassName(serviceName);
        if (className == null) {
            throw new IllegalStateException("No business service " + serviceName);
        }
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + serviceName + "." + methodName, e);
        }
        throw new IllegalStateException("No method " + methodName + " on " + serviceName);
    }
}
