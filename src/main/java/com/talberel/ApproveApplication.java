/*
 * Starts the Spring Boot application, has MyBatis turn the interfaces in the approve and base
 * mapper packages into beans, and serves the WebSocket handler bean at one endpoint.
 */
package com.talberel;

import com.talberel.base.websoket.WebSocketMsgHandler;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

import javax.annotation.Resource;

@SpringBootApplication
@MapperScan({"com.talberel.approve.mapper", "com.talberel.base.mapper"})
@EnableWebSocket
public class ApproveApplication implements WebSocketConfigurer {
    @Resource
    private WebSocketMsgHandler webSocketMsgHandler;

    public static void main(String[] args) {
        SpringApplication.run(ApproveApplication.class, args);
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // One handler instance serves every connection to /websocket, which is how its shared
        // session set sees all clients.
        registry.addHandler(webSocketMsgHandler, "/websocket");
    }
}
