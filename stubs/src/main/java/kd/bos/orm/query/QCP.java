// Stand-in for the host platform's filter operators.
package kd.bos.orm.query;

/**
 * Defines fewer operators than the platform's QCP, which also offers like, among others.
 */
public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_equals = ">=";
    public static final String greater_equals = ">=";
    public static final String less_equals = "<=";
    public static final String in = "in";
    public static final String is_null = "is null";

    private QCP() {
    }
}
