/*
 * Unchecked, so service code can throw it without declaring it.
 */
package com.raltero.uhomecp.app.core.exception;

/**
 * 业务异常，message 为给用户的提示
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
