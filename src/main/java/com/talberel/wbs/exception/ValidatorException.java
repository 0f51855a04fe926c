/*
 * Unchecked validation failure with a numeric code beside the message text.
 */
package com.talberel.wbs.exception;

import lombok.Getter;

@Getter
public class ValidatorException extends RuntimeException {
    private final int code;

    public ValidatorException(int code, String message) {
        super(message);
        this.code = code;
    }
}
