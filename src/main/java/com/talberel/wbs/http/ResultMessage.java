/*
 * Outcome returned by approval operations: a success flag and, on failure, a message text.
 */
package com.talberel.wbs.http;

import lombok.Data;

@Data
public class ResultMessage {
    private boolean success;
    private String message;

    public static ResultMessage createSuccessResult() {
        ResultMessage resultMessage = new ResultMessage();
        resultMessage.setSuccess(true);
        return resultMessage;
    }

    /**
     * success keeps its default of false, so only the message needs setting.
     */
    public static ResultMessage createFailedResult(String message) {
        ResultMessage resultMessage = new ResultMessage();
        resultMessage.setMessage(message);
        return resultMessage;
    }
}
