package kd.taxc.bdtaxr.common.mq.datasynchronize;

/**
 * Stand-in for the tax base module's data-synchronisation message: report id, template, org.
 */
public class SynchronizeParam {

    private final Long sbbid;
    private final String templateType;
    private final Long orgId;

    public SynchronizeParam(Long sbbid, String templateType, Long orgId) {
        this.sbbid = sbbid;
        this.templateType = templateType;
        this.orgId = orgId;
    }
}
