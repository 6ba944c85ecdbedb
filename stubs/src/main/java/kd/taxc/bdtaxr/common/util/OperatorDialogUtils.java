package kd.taxc.bdtaxr.common.util;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

/**
 * Stand-in for the tax base module's operation log helper: records the operation through the
 * host's app log service.
 */
public class OperatorDialogUtils {

    public static void operateDialog(String appId, String formId, String opName, String opDescription) {
        AppLogInfo log = new AppLogInfo();
        log.setBizAppID(appId);
        log.setBizObjID(formId);
        log.setOpName(opName);
        log.setOpDescription(opDescription);
        ServiceFactory.getService(ILogService.class).addLog(log);
    }
}
