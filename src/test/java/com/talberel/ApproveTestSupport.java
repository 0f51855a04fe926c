/*
 * Base for Spring tests that need users and a signed-in Shiro subject: it writes user rows, binds
 * a User principal to the test thread, unbinds it after each test, and builds rule DTOs.
 */
package com.talberel;

import com.talberel.approve.dto.ApprovalDTO;
import com.talberel.approve.dto.OneNodeOfRuleDTO;
import com.talberel.approve.dto.OneNodeOfRuleUserDTO;
import com.talberel.approve.enumConstant.EnumApproveBusinessType;
import com.talberel.base.entity.User;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Users in the user table, the current Shiro user, and rule input.
 */
public abstract class ApproveTestSupport {
    /**
     * Shared by every subject that login binds.
     */
    private static final DefaultSecurityManager SECURITY_MANAGER = new DefaultSecurityManager();
    @Autowired
    protected JdbcTemplate jdbcTemplate;

    protected void addUsers(int... ids) {
        for (int id : ids) {
            // REPLACE overwrites any row with the same id, so adding a user again, for example in
            // each test's setup, does not fail on the key.
            jdbcTemplate.update("REPLACE INTO user (id, user_name) VALUES (?, ?)", id, "u" + id);
        }
    }

    protected void login(int userId, String userName, int roleType, String departmentCode) {
        User user = new User();
        user.setUserId(userId);
        user.setUserName(userName);
        user.setRoleType(roleType);
        user.setDepartmentCode(departmentCode);
        // Binds the subject to this thread as authenticated, with the User as its primary
        // principal, so ShiroUtils.getCurrentUser returns that User; a later login replaces it.
        ThreadContext.bind(new DelegatingSubject(new SimplePrincipalCollection(user, "test"), true, null, null, SECURITY_MANAGER));
    }

    @AfterEach
    void logout() {
        // Without this unbind, the subject would stay on the thread into the next test.
        ThreadContext.unbindSubject();
    }

    protected static List<OneNodeOfRuleUserDTO> users(int... ids) {
        // Names follow the same u plus id pattern that addUsers stores.
        return Arrays.stream(ids).mapToObj(id -> new OneNodeOfRuleUserDTO(id, "u" + id)).collect(Collectors.toList());
    }

    /**
     * A purchase order rule with the start users and one approval node per array.
     */
    protected static ApprovalDTO rule(String name, int[] startUserIds, int[]... nodeUserIds) {
        ApprovalDTO dto = new ApprovalDTO();
        dto.setApprovalProcessName(name);
        dto.setApprovalType(EnumApproveBusinessType.PURCHASE_ORDER.getCode());
        dto.setStartUsers(users(startUserIds));
        // Each array becomes one node, in the given order; an empty array gives a node with no
        // approvers.
        dto.setApprovalNodes(Arrays.stream(nodeUserIds).map(ids -> {
            OneNodeOfRuleDTO node = new OneNodeOfRuleDTO();
            node.setApprovalUsers(users(ids));
            return node;
        }).collect(Collectors.toList()));
        return dto;
    }
}
