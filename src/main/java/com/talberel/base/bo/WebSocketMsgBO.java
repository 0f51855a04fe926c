/*
 * Message pushed over the socket: a type tag, text and any payload.
 */
package com.talberel.base.bo;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * WebSocket推送消息
 */
@Data
@AllArgsConstructor
public class WebSocketMsgBO {
    private String type;
    private String message;
    private Object data;
}
