// Stand-in for the host platform's service factory; its log service prints the app logs it records.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.log.api.ILogService;
import kd.bos.runner.Screen;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ILogService.class, (ILogService) info -> {
            Screen.println("app log " + info.getBizAppID() + "/" + info.getBizObjID() + ": " + info.getOpName() + " - " + info.getOpDescription());
        });
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalArgumentException("no service " + type.getName());
        }
        return type.cast(service);
    }
}
