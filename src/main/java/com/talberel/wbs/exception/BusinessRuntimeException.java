/*
 * Unchecked business failure that carries a numeric code alongside its message.
 */
package com.talberel.wbs.exception;

import lombok.Getter;

@Getter
public class BusinessRuntimeException extends RuntimeException {
    private final int code;

    public BusinessRuntimeException(int code, String message) {
        super(message);
        this.code = code;
    }
}
