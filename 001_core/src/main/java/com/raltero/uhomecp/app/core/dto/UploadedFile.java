/*
 * Result of one upload: the name it was saved under, its byte size, and either a url or an error
 * message.
 */
package com.raltero.uhomecp.app.core.dto;

/**
 * 上传结果：url 为相对上传根目录的路径，error 为失败原因
 */
public class UploadedFile {

    private String name;

    /**
     * Fixed by the constructor, since there is no setter.
     */
    private long size;

    /**
     * Null when nothing was stored, so callers check it before building an address from it.
     */
    private String url;

    private String error;

    public UploadedFile(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
