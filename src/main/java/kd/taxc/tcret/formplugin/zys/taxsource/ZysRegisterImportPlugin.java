/*
 * Batch import plugin for resource-tax source registration, running under the license-checked
 * import base with app id "tcret".
 */
package kd.taxc.tcret.formplugin.zys.taxsource;

import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin;

/**
 * 资源税-税源登记 导入
 */

public class ZysRegisterImportPlugin extends AbstractLicenseCheckBatchImportPlugin {

    @Override
    public String getAppId() {
        return "tcret";
    }

}
