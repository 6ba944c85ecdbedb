// Stand-in for the host platform's service factory; its log service records app logs in memory and prints them.
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.runner.Screen;

public class ServiceFactory {
    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<>());
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ILogService.class, (ILogService) info -> {
            LOGS.add(info);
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

    /** Stub-only: the app logs recorded so far. */
    public static List<AppLogInfo> getAppLogs() {
        return LOGS;
    }
}
