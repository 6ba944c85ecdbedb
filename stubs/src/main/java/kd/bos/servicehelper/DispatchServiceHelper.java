// Stand-in for the host platform's dispatch of calls to other apps' services: the class registered
// under "<app>.<service>" in dispatch.properties gets a new instance and its public method of that
// name and arity is called.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class DispatchServiceHelper {

    /**
     * The stub ignores cloudId and calls the class in this same process instead of through the
     * platform's service dispatch.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        Properties services = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("dispatch.properties")) {
            if (in != null) {
                services.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String className = services.getProperty(appId + "." + serviceName);
        if (className == null) {
            throw new IllegalArgumentException("no service " + appId + "." + serviceName + " in dispatch.properties");
        }
        try {
            Class<?> type = Class.forName(className);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == paras.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), paras);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " with " + paras.length + " arguments in " + className);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
