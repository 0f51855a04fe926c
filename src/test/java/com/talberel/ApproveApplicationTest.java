/*
 * Starts the full application context and checks three things: the server is MariaDB, all six
 * approval and user tables exist in the approve schema, and /websocket is registered.
 */
package com.talberel;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.servlet.handler.AbstractUrlHandlerMapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class ApproveApplicationTest {
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    @Qualifier("webSocketHandlerMapping")
    private AbstractUrlHandlerMapping webSocketHandlerMapping;

    @Test
    void startsOnMariaDbWithTablesAndWebSocketEndpoint() {
        assertTrue(jdbcTemplate.queryForObject("SELECT VERSION()", String.class).contains("MariaDB"));
        // A count over the six named tables equals 6 only when none of them is missing.
        assertEquals(6, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'approve'"
                + " AND table_name IN ('approval_rule_info', 'approval_node', 'approval_user_relation', 'approval_process',"
                + " 'approval_process_node_flow', 'user')", Integer.class));
        assertTrue(webSocketHandlerMapping.getHandlerMap().containsKey("/websocket"));
    }
}
