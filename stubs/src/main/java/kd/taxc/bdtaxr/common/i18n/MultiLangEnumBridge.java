package kd.taxc.bdtaxr.common.i18n;

import kd.bos.dataentity.resource.ResManager;

/**
 * Stand-in for the tax base module's bridge from enum constants to translatable text.
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String system;

    public MultiLangEnumBridge(String description, String resourceId, String system) {
        this.description = description;
        this.resourceId = resourceId;
        this.system = system;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, system);
    }
}
