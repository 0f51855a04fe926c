/*
 * Integration tests for the approval-rule service, run inside the Spring context against the
 * database. Each test creates rules through ApprovalRuleInfoService, then checks the stored rows
 * through the mappers and direct SQL instead of trusting only the return values. Before every
 * test, users 101–109 exist and user 1 is logged in under department D1, so rules take that
 * department unless a test logs in as someone else. The helpers flatten stored nodes and user
 * bindings into plain lists, so a whole layout can be compared in one assertEquals. The refusal
 * tests check both the error code and the localized message.
 */
package com.talberel.approve;

import com.talberel.ApproveTestSupport;
import com.talberel.approve.dto.ApprovalDTO;
import com.talberel.approve.dto.ApprovalQueryDTO;
import com.talberel.approve.entity.ApprovalNode;
import com.talberel.approve.entity.ApprovalRuleInfo;
import com.talberel.approve.entity.ApprovalUserRelation;
import com.talberel.approve.mapper.ApprovalNodeMapper;
import com.talberel.approve.mapper.ApprovalRuleInfoMapper;
import com.talberel.approve.service.ApprovalRuleInfoService;
import com.talberel.base.SystemConfig;
import com.talberel.base.mapper.ApprovalUserRelationMapper;
import com.talberel.base.service.I18NService;
import com.talberel.wbs.bean.MyPageInfo;
import com.talberel.wbs.exception.BusinessRuntimeException;
import com.talberel.wbs.exception.ValidatorException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Spring rolls back the test transaction after each test, so created rules, nodes and bindings do
 * not carry over between tests. Changes to singleton beans such as SystemConfig are not rolled
 * back and must be restored by hand.
 */
@SpringBootTest
@Transactional
class ApprovalRuleInfoServiceTest extends ApproveTestSupport {
    @Autowired
    private ApprovalRuleInfoService ruleService;
    @Autowired
    private ApprovalRuleInfoMapper ruleMapper;
    @Autowired
    private ApprovalNodeMapper nodeMapper;
    @Autowired
    private ApprovalUserRelationMapper relationMapper;
    @Autowired
    private SystemConfig systemConfig;
    @Autowired
    private I18NService i18NService;

    @BeforeEach
    void setUp() {
        // User 999 is not added here, so it serves as the nonexistent approver in the parameter
        // checks.
        addUsers(101, 102, 103, 104, 105, 106, 107, 108, 109);
        login(1, "admin", 2, "D1");
    }

    /**
     * Reads the binding straight from the user table's approval_id column. The results are ordered
     * by id so lists compare stably, and the list is empty when no user points at the rule.
     */
    private List<Integer> boundUsers(Long ruleId) {
        return jdbcTemplate.queryForList("SELECT id FROM user WHERE approval_id = ? ORDER BY id", Integer.class, ruleId);
    }

    /**
     * Each node becomes "step:nodeUsers:nextUsers:isFinish". A missing next-user list prints as
     * "null", so the last node of a three-step rule reads like "3:105:null:1".
     */
    private List<String> nodeRows(Long ruleId) {
        return nodeMapper.selectByRuleId(ruleId).stream()
                .map(n -> n.getNodeStep() + ":" + n.getNodeUserIds() + ":" + n.getNextUserIds() + ":" + n.getIsFinish())
                .collect(Collectors.toList());
    }

    @Test
    void createWritesRuleNodesBindingsAndJson() {
        // One start group and two approval levels, so three node rows are expected. Step 1 holds
        // the start users and points to the first approvers; only the last step has no successor
        // and is marked finished.
        ApprovalRuleInfo info = ruleService.create(rule("采购审批", new int[]{101, 102}, new int[]{103, 104}, new int[]{105}));

        ApprovalRuleInfo saved = ruleMapper.load(info.getId());
        assertEquals("D1", saved.getDepartmentCode());
        assertEquals("101,102", saved.getStartUserIds());
        // Levels are joined with '>' and users within a level with ','. The names column mirrors
        // the ids with each user's name.
        assertEquals("103,104>105", saved.getApprovalUserIds());
        assertEquals("u103,u104>u105", saved.getApprovalUserNames());
        assertEquals(3, saved.getApprovalNodeLength());
        // The expected value is the pinyin initials of the rule name.
        assertEquals("CGSP", saved.getPinyinCapital());
        assertEquals(1, saved.getEnableStatus());
        assertEquals(1, saved.getCreateUserId());
        assertEquals(Arrays.asList("1:101,102:103,104:0", "2:103,104:105:0", "3:105:null:1"), nodeRows(info.getId()));
        assertEquals(Arrays.asList(101, 102), boundUsers(info.getId()));
        ApprovalUserRelation relation = relationMapper.loadByApprovalId(info.getId());
        // The relation row lists every approver across all levels but not the start users, whose
        // names appear instead in the JSON held in startUsers.
        assertEquals("103,104,105", relation.getUserIds());
        assertTrue(relation.getStartUsers().contains("\"u102\""));
    }

    @Test
    void updateRewritesNodesAndBindings() {
        Long id = ruleService.create(rule("A", new int[]{101, 102}, new int[]{103}, new int[]{104})).getId();
        // The update replaces two levels with one and swaps start user 102 for 109. All old node
        // rows and 102's binding must therefore be gone afterwards, not merely edited.
        ApprovalDTO dto = rule("B", new int[]{101, 109}, new int[]{105, 106});
        dto.setId(id);

        ruleService.update(dto);

        ApprovalRuleInfo saved = ruleMapper.load(id);
        assertEquals("B", saved.getApprovalProcessName());
        assertEquals("101,109", saved.getStartUserIds());
        // The creation date must survive the update, while the update date gets set.
        assertNotNull(saved.getCreateDate());
        assertNotNull(saved.getUpdateDate());
        assertEquals(Arrays.asList("1:101,109:105,106:0", "2:105,106:null:1"), nodeRows(id));
        assertEquals(Arrays.asList(101, 109), boundUsers(id));
        assertEquals("105,106", relationMapper.loadByApprovalId(id).getUserIds());
    }

    @Test
    void deleteReturnsNamesAndRemovesEverything() {
        Long a = ruleService.create(rule("A", new int[]{101}, new int[]{103})).getId();
        Long b = ruleService.create(rule("B", new int[]{102}, new int[]{104})).getId();

        // Delete reports the names of the removed rules, joined by commas in the order of the
        // given ids.
        assertEquals("A,B", ruleService.delete(Arrays.asList(a, b)));

        for (Long id : Arrays.asList(a, b)) {
            assertNull(ruleMapper.load(id));
            assertTrue(nodeMapper.selectByRuleId(id).isEmpty());
            assertNull(relationMapper.loadByApprovalId(id));
            assertTrue(boundUsers(id).isEmpty());
        }
    }

    @Test
    void getReadsStartUsersAndNodesBack() {
        Long id = ruleService.create(rule("A", new int[]{101, 102}, new int[]{103, 104}, new int[]{105})).getId();

        ApprovalRuleInfo info = ruleService.get(id);

        assertEquals(users(101, 102), info.getStartUsers());
        // The start group comes back as startUsers, so only the two approval levels appear as
        // nodes, in step order.
        assertEquals(2, info.getApprovalNodes().size());
        assertEquals(users(103, 104), info.getApprovalNodes().get(0).getApprovalUsers());
        assertEquals(users(105), info.getApprovalNodes().get(1).getApprovalUsers());
    }

    @Test
    void listPagesSortsAndLimitsToDepartment() {
        ruleService.create(rule("A", new int[]{101}, new int[]{103}));
        ruleService.create(rule("B", new int[]{102}, new int[]{104}));
        // Rule C is created under another login in department D2, so the D1 listing below must
        // leave it out.
        login(2, "root", 3, "D2");
        ApprovalDTO other = rule("C", new int[]{105}, new int[]{106});
        other.setDepartmentCode("D2");
        ruleService.create(other);

        login(1, "admin", 2, "D1");
        ApprovalQueryDTO query = new ApprovalQueryDTO();
        query.setColumn("approvalProcessName");
        query.setOrder("desc");
        MyPageInfo<ApprovalRuleInfo> page = ruleService.list(query);
        assertEquals(2, page.getTotal());
        assertEquals(Arrays.asList("B", "A"), page.getList().stream().map(ApprovalRuleInfo::getApprovalProcessName).collect(Collectors.toList()));

        // A login with no department sees rules of every department. Other rows in the database
        // may add to the count, hence only a lower bound on the total.
        login(3, "system", 3, null);
        // The order is still "desc", so sorting by id puts the newest rule, C, first. The page
        // size of 2 cuts the list while the total still counts every match.
        query.setColumn("id");
        query.setPageSize(2);
        page = ruleService.list(query);
        assertTrue(page.getTotal() >= 3);
        assertEquals(2, page.getList().size());
        assertEquals("C", page.getList().get(0).getApprovalProcessName());
    }

    @Test
    void setEnableReturnsNamesAndSetsStatus() {
        Long id = ruleService.create(rule("A", new int[]{101}, new int[]{103})).getId();

        // Ids are passed here as Integers, while the other service methods take Longs; the return
        // value is the names of the affected rules.
        assertEquals("A", ruleService.setEnable(Collections.singletonList(id.intValue()), 0));

        assertEquals(0, ruleMapper.load(id).getEnableStatus());
    }

    /**
     * Requires a BusinessRuntimeException whose code matches and whose message equals the
     * localized text for the key. A right code with a wrong message still fails.
     */
    private void assertRefused(int code, String key, Executable executable) {
        BusinessRuntimeException e = assertThrows(BusinessRuntimeException.class, executable);
        assertEquals(code, e.getCode());
        assertEquals(i18NService.getMessage(key), e.getMessage());
    }

    @Test
    void paramsCheckRefusesBadNodesAndUsers() {
        ruleService.create(rule("A", new int[]{101}, new int[]{103}));
        // Arrays.fill puts the same one-user array into all eleven slots; only the number of
        // levels matters for this check.
        int[][] elevenNodes = new int[11][];
        Arrays.fill(elevenNodes, new int[]{104});

        // Each call breaks exactly one rule, in this order: no approval level, eleven levels, four
        // users in one level, one user in two levels, a start user who also approves, a name
        // already taken by rule A, a start user already bound to rule A, and an approver who does
        // not exist. Several keys share a code, so the message is what tells them apart.
        assertRefused(700012, "approval.has.least.user", () -> ruleService.create(rule("B", new int[]{102})));
        assertRefused(400004, "approve.node.amount.error", () -> ruleService.create(rule("B", new int[]{102}, elevenNodes)));
        assertRefused(400003, "approve.node.users.amount.error", () -> ruleService.create(rule("B", new int[]{102}, new int[]{104, 105, 106, 107})));
        assertRefused(400001, "approve.node.users.error", () -> ruleService.create(rule("B", new int[]{102}, new int[]{104}, new int[]{104})));
        assertRefused(400002, "approval.user.mixed.error", () -> ruleService.create(rule("B", new int[]{102}, new int[]{102})));
        assertRefused(400004, "approval.name.exist.error", () -> ruleService.create(rule("A", new int[]{102}, new int[]{104})));
        assertRefused(400002, "approve.start.users.error", () -> ruleService.create(rule("B", new int[]{101, 102}, new int[]{104})));
        assertRefused(10004, "user.not.exist", () -> ruleService.create(rule("B", new int[]{102}, new int[]{999})));
    }

    @Test
    void roleDecidesDepartment() {
        // With role 1 the create is refused for lack of permission. With role 3 and no department,
        // it is refused when the rule carries no department code, and again when the given code is
        // seven characters long.
        login(4, "staff", 1, "D1");
        assertRefused(10006, "validate.not.permission", () -> ruleService.create(rule("A", new int[]{101}, new int[]{103})));
        login(2, "root", 3, null);
        assertRefused(10002, "validate.params.invalid", () -> ruleService.create(rule("A", new int[]{101}, new int[]{103})));
        ApprovalDTO longCode = rule("A", new int[]{101}, new int[]{103});
        longCode.setDepartmentCode("D123456");
        assertRefused(10002, "validate.params.invalid", () -> ruleService.create(longCode));
    }

    @Test
    void countLimitsRefuse() {
        // SystemConfig is shared across tests, so the original limits are saved here and put back
        // in finally, even if an assertion fails.
        Long total = systemConfig.getApprovalTotalCount();
        Long startUsers = systemConfig.getApprovalStartUserCount();
        try {
            ruleService.create(rule("A", new int[]{101}, new int[]{103}));
            // Setting the limit to the current count makes the very next create exceed it. The
            // expected message has its #{count} placeholder replaced by that limit.
            systemConfig.setApprovalTotalCount(ruleMapper.countAllApproval());
            BusinessRuntimeException e = assertThrows(BusinessRuntimeException.class, () -> ruleService.create(rule("B", new int[]{102}, new int[]{104})));
            assertEquals(700005, e.getCode());
            assertEquals(i18NService.getMessage("approval.total.count.error").replace("#{count}", String.valueOf(ruleMapper.countAllApproval())), e.getMessage());
            systemConfig.setApprovalTotalCount(total);
            // The total limit is restored first so that only the start-user limit can trigger;
            // with a limit of 1, two start users are too many.
            systemConfig.setApprovalStartUserCount(1L);
            e = assertThrows(BusinessRuntimeException.class, () -> ruleService.create(rule("B", new int[]{102, 105}, new int[]{104})));
            assertEquals(700006, e.getCode());
            assertEquals(i18NService.getMessage("approval.start.user.count.error").replace("#{count}", "1"), e.getMessage());
        } finally {
            systemConfig.setApprovalTotalCount(total);
            systemConfig.setApprovalStartUserCount(startUsers);
        }
    }

    @Test
    void unknownIdsAreRefused() {
        Long id = ruleService.create(rule("A", new int[]{101}, new int[]{103})).getId();

        // id + 1000 is taken as an id with no rule behind it.
        assertRefused(10009, "no.data", () -> ruleService.get(id + 1000));
        // One unknown id in the list refuses the whole call, and the next assertion checks that
        // the known rule was left enabled.
        assertRefused(700013, "approval.name.no.exist", () -> ruleService.setEnable(Arrays.asList(id.intValue(), id.intValue() + 1000), 0));
        assertEquals(1, ruleMapper.load(id).getEnableStatus());
        ApprovalDTO dto = rule("A", new int[]{101}, new int[]{103});
        dto.setId(id + 1000);
        // Updating an unknown id is refused as a ValidatorException carrying code 10002, not as a
        // BusinessRuntimeException.
        assertEquals(10002, assertThrows(ValidatorException.class, () -> ruleService.update(dto)).getCode());
    }
}
