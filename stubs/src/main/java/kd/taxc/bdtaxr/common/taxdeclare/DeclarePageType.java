package kd.taxc.bdtaxr.common.taxdeclare;

/**
 * Stand-in for the tax base module's declaration page: one step of a declaration and its form.
 */
public class DeclarePageType {

    private final String entity;

    public DeclarePageType(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
