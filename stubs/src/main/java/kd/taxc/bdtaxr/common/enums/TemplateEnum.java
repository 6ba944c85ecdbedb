package kd.taxc.bdtaxr.common.enums;

/**
 * Stand-in for the tax base module's declaration templates with their declaration page.
 */
public enum TemplateEnum {
    CCXWS("tcret_pbt_declare");

    private final String declarePage;

    TemplateEnum(String declarePage) {
        this.declarePage = declarePage;
    }

    public String getDeclarePage() {
        return declarePage;
    }
}
