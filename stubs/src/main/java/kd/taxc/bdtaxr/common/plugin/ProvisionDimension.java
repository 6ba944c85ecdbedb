package kd.taxc.bdtaxr.common.plugin;

/**
 * Stand-in for the tax base module's provision-dimension contract of a draft page: the tax
 * category whose share plan the page reads.
 */
public interface ProvisionDimension {

    Long getBaseTaxCategory();
}
