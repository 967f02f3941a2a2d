// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: only the members
// the project calls, answering from the stand-in watch (standin.watch.StandInWatch).
package com.yc.nadalsdk.bean;

/** A call's outcome: success, an error code (100000 = ok, 408 = timeout) and the data, if any. */
public class Response<T> {
    public static final int OK = 100000;
    public static final int TIMEOUT = 408;
    private final int errorCode;
    private final T data;

    public Response(int errorCode, T data) {
        this.errorCode = errorCode;
        this.data = data;
    }

    public static <T> Response<T> ok(T data) {
        return new Response<>(OK, data);
    }

    public boolean isSuccess() {
        return errorCode == OK;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public T getData() {
        return data;
    }
}
