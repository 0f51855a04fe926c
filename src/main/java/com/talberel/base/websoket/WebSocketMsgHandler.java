/*
 * Adds and removes sessions as connections open and close, and broadcasts a text message to each
 * one still open, dropping closed ones it finds.
 */
package com.talberel.base.websoket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the open sessions of the /websocket endpoint and pushes messages to all of them.
 */
@Component
public class WebSocketMsgHandler extends TextWebSocketHandler {
    private static final Logger log = LoggerFactory.getLogger(WebSocketMsgHandler.class);
    /**
     * A copy-on-write set lets the broadcast loop remove entries mid-iteration while other threads
     * connect and disconnect.
     */
    private final Set<WebSocketSession> sessions = new CopyOnWriteArraySet<>();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        sessions.add(session);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        sessions.remove(session);
    }

    public void sendMessageToAllUsers(TextMessage message) {
        for (WebSocketSession session : sessions) {
            // A session can be closed before its close callback has removed it; such a session is
            // skipped and dropped.
            if (!session.isOpen()) {
                sessions.remove(session);
                continue;
            }
            try {
                // Concurrent sends on one session must not overlap, so each send locks that
                // session.
                synchronized (session) {
                    session.sendMessage(message);
                }
            } catch (IOException e) {
                // A failed send is logged and the loop continues, so one broken client doesn't
                // stop the broadcast.
                log.error("websocket send failed, session:[{}]", session.getId(), e);
            }
        }
    }
}
