package kd.taxc.bdtaxr.common.enums;

/**
 * Stand-in for the tax base module's declaration categories.
 */
public enum DeclareCateGory {
    CCXWS("ccxws");

    private final String category;

    DeclareCateGory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
