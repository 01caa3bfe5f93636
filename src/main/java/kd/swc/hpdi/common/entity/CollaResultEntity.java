/*
 * Builds a step result by chaining on a new instance, as in new
 * CollaResultEntity<String>().success(value); callers read back only the flag and the message.
 */
package kd.swc.hpdi.common.entity;

import java.io.Serializable;

/**
 * Result of a collaboration step: success flag, data on success, message on failure.
 */
public class CollaResultEntity<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private T data;

    private String msg;

    public CollaResultEntity<T> success(T data) {
        this.success = true;
        this.data = data;
        return this;
    }

    /**
     * Leaves data as it was, so a reused instance keeps its earlier data.
     */
    public CollaResultEntity<T> fail(String msg) {
        this.success = false;
        this.msg = msg;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
