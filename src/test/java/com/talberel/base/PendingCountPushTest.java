/*
 * End-to-end test of the pending-count push over WebSocket. It starts the real server on a random
 * port, opens a client connection to /websocket, and drives one approval through
 * ApprovalProcessService. It then checks the count message each approver receives after each step.
 * Because the test is not transactional, the rule, approval relation and users it writes are
 * committed, and the finally block removes them once the socket is closed.
 */
package com.talberel.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talberel.ApproveTestSupport;
import com.talberel.approve.bo.ApproveResultBO;
import com.talberel.approve.dto.ApproveRequestDTO;
import com.talberel.approve.enumConstant.EnumApprovalStatus;
import com.talberel.approve.enumConstant.EnumApproveBusinessType;
import com.talberel.approve.service.ApprovalProcessService;
import com.talberel.approve.service.ApprovalRuleInfoService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs against the started application and commits its rows, so it removes them at the end.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PendingCountPushTest extends ApproveTestSupport {
    @LocalServerPort
    private int port;
    @Autowired
    private ApprovalRuleInfoService ruleService;
    @Autowired
    private ApprovalProcessService processService;

    /**
     * Takes exactly two messages, waiting up to ten seconds for each; if one never arrives, poll
     * yields null and parsing fails the test. Each message must have type "17" and is reduced to
     * "userId:count". Results go into a set because the two approvers' messages may come in either
     * order.
     */
    private Set<String> receiveTwo(BlockingQueue<String> messages) throws InterruptedException {
        Set<String> received = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            JSONObject msg = JSON.parseObject(messages.poll(10, TimeUnit.SECONDS));
            assertEquals("17", msg.getString("type"));
            received.add(msg.getJSONObject("data").getInteger("userId") + ":" + msg.getJSONObject("data").getInteger("count"));
        }
        return received;
    }

    @Test
    void clientsReceiveEachApproversPendingCount() throws Exception {
        addUsers(301, 302, 303);
        login(1, "admin", 2, "D1");
        // One start user, 301, and a single level of two approvers, so starting a process should
        // give 302 and 303 one pending item each.
        Long ruleId = ruleService.create(rule("WS", new int[]{301}, new int[]{302, 303})).getId();
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // The handler only queues raw payloads; all parsing and assertions happen on the test
        // thread in receiveTwo.
        WebSocketSession session = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                messages.add(message.getPayload());
            }
        }, "ws://localhost:" + port + "/websocket").get(10, TimeUnit.SECONDS);
        try {
            ApproveRequestDTO request = new ApproveRequestDTO();
            request.setBusinessNo("WS-1");
            request.setBusinessType(EnumApproveBusinessType.PURCHASE_ORDER);
            request.setUserId(301);
            request.setUserName("u301");
            assertTrue(processService.startApprovalProcess(request).isSuccess());
            assertEquals(new HashSet<>(Arrays.asList("302:1", "303:1")), receiveTwo(messages));

            // Approving as 302 passes the only level, so both approvers drop to zero, including
            // 303, who never acted.
            login(302, "u302", 1, "D1");
            ApproveResultBO result = new ApproveResultBO();
            result.setBusinessNo("WS-1");
            result.setApproveStatus(EnumApprovalStatus.APPROVE_PASS.getCode());
            assertTrue(processService.approvalProcess(result).isSuccess());
            assertEquals(new HashSet<>(Arrays.asList("302:0", "303:0")), receiveTwo(messages));
        } finally {
            // The rows were committed, so cleanup deletes the approval relation for WS-1 first,
            // then the rule, then the three users by id.
            session.close();
            processService.deleteApproveRelation("WS-1");
            ruleService.delete(Arrays.asList(ruleId));
            jdbcTemplate.update("DELETE FROM user WHERE id IN (301, 302, 303)");
        }
    }
}
