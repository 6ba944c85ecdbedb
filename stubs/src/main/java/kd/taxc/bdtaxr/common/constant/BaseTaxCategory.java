package kd.taxc.bdtaxr.common.constant;

import kd.taxc.bdtaxr.common.mq.DeclareTaxType;

/**
 * Stand-in for the tax base module's tax category ids.
 */
public class BaseTaxCategory {

    public static final Long CCS = DeclareTaxType.CCSYS.getBaseTaxId();
}
