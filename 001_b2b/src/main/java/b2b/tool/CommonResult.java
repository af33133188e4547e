/*
 * Wraps a response payload with a status code and a message. success() fills in code 200 and the
 * text "success"; any other code has to go through the public constructor.
 */
package b2b.tool;

/**
 * 统一返回结果：状态码、提示信息和数据。
 */
public class CommonResult<T> {

    public static final int SUCCESS_CODE = 200;

    private int code;

    private String message;

    private T data;

    public CommonResult(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> CommonResult<T> success(T data) {
        return new CommonResult<>(SUCCESS_CODE, "success", data);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
