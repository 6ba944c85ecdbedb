package kd.taxc.bdtaxr.common.declare.model.result;

/**
 * Stand-in for the tax base module's declaration result: success flag, message and data.
 */
public class BaseResult<T> {

    private final boolean success;
    private final String message;
    private final T data;

    private BaseResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> BaseResult<T> ok(T data) {
        return new BaseResult<>(true, null, data);
    }

    public static <T> BaseResult<T> ok(String message, T data) {
        return new BaseResult<>(true, message, data);
    }

    public static <T> BaseResult<T> fail(String message, T data) {
        return new BaseResult<>(false, message, data);
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return (success ? "ok " : "failed ") + data + (message == null ? "" : " (" + message + ")");
    }
}
