/*
 * Holds one immutable step response: the constructor sets the three final fields and only getters
 * follow, so each outcome needs a new instance.
 */
package kd.swc.hpdi.common.entity;

import java.io.Serializable;

/**
 * Response of a service step: code ("200" ok, "500" error), data and message.
 */
public class ResponseDTO<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;

    private final T data;

    private final String msg;

    /**
     * Accepts any code without checking it; a null data or msg is stored as given.
     */
    public ResponseDTO(String code, T data, String msg) {
        this.code = code;
        this.data = data;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }
}
