package kd.taxc.bdtaxr.common.dto;

/**
 * Stand-in for the tax base module's service result: a success flag, the data and a message.
 */
public class TaxResult<T> {

    private boolean success;
    private T data;
    private String message;

    public TaxResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static <T> TaxResult<T> ok(T data) {
        return new TaxResult<>(true, data, null);
    }

    public static <T> TaxResult<T> fail(T data, String message) {
        return new TaxResult<>(false, data, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return (success ? "success " : "failure ") + data + (message == null ? "" : " (" + message + ")");
    }
}
