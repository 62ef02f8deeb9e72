/*
 * Holds the outcome of one request: a ResponseEnum status, a response body, an optional file and a
 * numeric code, all set and read through protected accessors.
 */
package tech.brisavik.sdk.core;

import java.io.File;

class ResponseItem {
    private ResponseEnum type;
    private Object data;
    private File file;
    /**
     * Stays 0 until setCode runs.
     */
    private int code;

    protected int getCode() {
        return code;
    }

    protected void setCode(int code) {
        this.code = code;
    }

    protected void setFile(File file) {
        this.file = file;
    }

    protected void setData(Object data) {
        this.data = data;
    }

    protected void setType(ResponseEnum type) {
        this.type = type;
    }

    protected File getFile() {
        return file;
    }

    protected ResponseEnum getType() {
        return type;
    }

    protected Object getData() {
        // A missing body is replaced with an empty string and stored, so callers never get null.
        if (data == null) {
            data = "";
        }
        return data;
    }

    protected enum ResponseEnum {
        RequestSuccess,
        RequestFail,
        TaskCancelled,
        Redirect
    }
}
