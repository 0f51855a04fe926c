/*
 * Integration tests of the approval lifecycle against the database. Each test runs in a
 * transaction that is rolled back, and application events are recorded. Setup adds the users,
 * signs in an admin and creates the rule. The helpers submit documents, sign in as an approver
 * before deciding, read flow rows, the single process row and the callbacks, and compare each
 * refusal with its localized message.
 */
package com.talberel.approve;

import com.talberel.ApproveTestSupport;
import com.talberel.approve.bo.ApproveResultBO;
import com.talberel.approve.bo.BusinessResultBO;
import com.talberel.approve.dao.ApprovalProcessDao;
import com.talberel.approve.dao.ApprovalProcessNodeFlowDao;
import com.talberel.approve.dto.ApprovalDTO;
import com.talberel.approve.dto.ApprovalPremissionDTO;
import com.talberel.approve.dto.ApprovalProcessQueryDTO;
import com.talberel.approve.dto.ApproveRequestDTO;
import com.talberel.approve.entity.ApprovalProcess;
import com.talberel.approve.entity.ApprovalProcessNodeFlow;
import com.talberel.approve.enumConstant.EnumApprovalStatus;
import com.talberel.approve.enumConstant.EnumApproveBusinessType;
import com.talberel.approve.service.ApprovalProcessService;
import com.talberel.approve.service.ApprovalRuleInfoService;
import com.talberel.base.service.I18NService;
import com.talberel.wbs.enumConstant.EnumI18nConstants;
import com.talberel.wbs.http.ResultMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.transaction.annotation.Transactional;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.talberel.approve.enumConstant.EnumApprovalStatus.APPROVE_PASS;
import static com.talberel.approve.enumConstant.EnumApprovalStatus.REJECT;
import static com.talberel.approve.enumConstant.EnumApproveBusinessType.EXPENSE_CLAIM;
import static com.talberel.approve.enumConstant.EnumApproveBusinessType.PURCHASE_ORDER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rule "P": start user 201, then the nodes 202,203 / 204 / 205. Flow rows read as step:status:approvers.
 */
@SpringBootTest
@Transactional
@RecordApplicationEvents
class ApprovalProcessServiceTest extends ApproveTestSupport {
    @Autowired
    private ApprovalProcessService processService;
    @Autowired
    private ApprovalRuleInfoService ruleService;
    @Autowired
    private ApprovalProcessDao processDao;
    @Autowired
    private ApprovalProcessNodeFlowDao flowDao;
    @Autowired
    private I18NService i18NService;
    @Autowired
    private ApplicationEvents events;
    /**
     * Id of rule P from setUp, used to disable or edit that rule.
     */
    private Long ruleId;

    @BeforeEach
    void setUp() {
        // Users 206 and 207 are in no node of rule P, so tests can use them for a second rule or
        // for a type that has no rule.
        addUsers(201, 202, 203, 204, 205, 206, 207);
        // Every rule change in these tests runs as this role 2 user of department D1.
        login(1, "admin", 2, "D1");
        ruleId = ruleService.create(rule("P", new int[]{201}, new int[]{202, 203}, new int[]{204}, new int[]{205})).getId();
    }

    /**
     * The user name is derived as u plus id, matching addUsers.
     */
    private ResultMessage submit(String businessNo, EnumApproveBusinessType type, Integer userId) {
        ApproveRequestDTO request = new ApproveRequestDTO();
        request.setBusinessNo(businessNo);
        request.setBusinessType(type);
        request.setUserId(userId);
        request.setUserName("u" + userId);
        return processService.startApprovalProcess(request);
    }

    private ResultMessage submit(String businessNo) {
        return submit(businessNo, PURCHASE_ORDER, 201);
    }

    /**
     * Signs in as the approver first, because ApproveResultBO names no user, yet the stored row
     * records the signed-in user as the one who acted.
     */
    private ResultMessage approve(int userId, String businessNo, EnumApprovalStatus status) {
        login(userId, "u" + userId, 1, "D1");
        ApproveResultBO result = new ApproveResultBO();
        result.setBusinessNo(businessNo);
        result.setApproveStatus(status.getCode());
        result.setApproveDesc("desc " + userId);
        return processService.approvalProcess(result);
    }

    /**
     * Compact strings let one assertEquals compare a whole list of rows.
     */
    private List<String> flows(String businessNo) {
        return processService.selecByBusinessNo(businessNo).stream()
                .map(f -> f.getNodeStep() + ":" + f.getStatus() + ":" + f.getNodeUserIds()).collect(Collectors.toList());
    }

    /**
     * Fails unless exactly one process row exists, so a resubmission must reuse the row rather
     * than add a second one.
     */
    private ApprovalProcess process(String businessNo) {
        List<ApprovalProcess> processes = processDao.selectByBusinessNo(businessNo);
        assertEquals(1, processes.size());
        return processes.get(0);
    }

    /**
     * Renders only BusinessResultBO events, as businessNo:type name:status.
     */
    private List<String> callbacks() {
        return events.stream(BusinessResultBO.class)
                .map(b -> b.getBusinessNo() + ":" + b.getBusinessType() + ":" + b.getApproveStatus()).collect(Collectors.toList());
    }

    /**
     * Refusals come back as results rather than exceptions: success is false and the message is
     * the text for the expected key.
     */
    private void assertFailed(EnumI18nConstants expected, ResultMessage result) {
        assertEquals(false, result.isSuccess());
        assertEquals(i18NService.getMessage(expected.getCode()), result.getMessage());
    }

    @Test
    void submitWithoutRuleCallsBackAsPassed() {
        // EXPENSE_CLAIM has no rule here, so it passes at once: a status 3 callback and no process
        // or flow rows.
        assertTrue(submit("N-1", EXPENSE_CLAIM, 207).isSuccess());

        assertEquals(Collections.singletonList("N-1:EXPENSE_CLAIM:3"), callbacks());
        assertTrue(processDao.selectByBusinessNo("N-1").isEmpty());
        assertTrue(flows("N-1").isEmpty());
    }

    @Test
    void everyStepPassesToTheCallback() {
        assertTrue(submit("PO-1").isSuccess());
        // Submitting writes step 1 for the starter with status 0 and step 2 pending with status 1
        // for both approvers, and the process is at 2.
        assertEquals(Arrays.asList("1:0:201", "2:1:202,203"), flows("PO-1"));
        assertEquals(2, process("PO-1").getStatus());
        // 203 already counts the step it shares with 202 as pending.
        assertEquals(1, processService.selectByNoApprovalCount(203));

        // One pass is enough on a shared step: 203's pass sets step 2 to 3 and opens step 3 for
        // 204.
        assertTrue(approve(203, "PO-1", APPROVE_PASS).isSuccess());
        assertEquals(Arrays.asList("1:0:201", "2:3:202,203", "3:1:204"), flows("PO-1"));
        assertTrue(approve(204, "PO-1", APPROVE_PASS).isSuccess());
        assertTrue(callbacks().isEmpty());
        assertTrue(approve(205, "PO-1", APPROVE_PASS).isSuccess());

        assertEquals(Arrays.asList("1:0:201", "2:3:202,203", "3:3:204", "4:3:205"), flows("PO-1"));
        // Index 3 is step 4, the final node, which records the deciding user and their note.
        ApprovalProcessNodeFlow last = processService.selecByBusinessNo("PO-1").get(3);
        assertEquals(205L, last.getUserId());
        assertEquals("desc 205", last.getApproveDesc());
        // The process ends at 3, 205 has nothing left pending, and exactly one pass callback
        // fired.
        assertEquals(3, process("PO-1").getStatus());
        assertEquals(0, processService.selectByNoApprovalCount(205));
        assertEquals(Collections.singletonList("PO-1:PURCHASE_ORDER:3"), callbacks());
    }

    @Test
    void ruleWithOnlyTheStartStepPassesAtOnce() {
        // Rule S has start user 206 and one node for 207; deleting its step 2 row leaves only the
        // start step.
        Long single = ruleService.create(rule("S", new int[]{206}, new int[]{207})).getId();
        jdbcTemplate.update("DELETE FROM approval_node WHERE approval_rule_id = ? AND node_step = 2", single);

        // With no step after the start, submission finishes at once: one CREATE row, process
        // status 3 and a pass callback.
        assertTrue(submit("PO-9", PURCHASE_ORDER, 206).isSuccess());

        assertEquals(Collections.singletonList("1:0:206"), flows("PO-9"));
        assertEquals(3, process("PO-9").getStatus());
        assertEquals(Collections.singletonList("PO-9:PURCHASE_ORDER:3"), callbacks());
    }

    @Test
    void rejectEndsProcessAndResubmissionRestartsIt() throws InterruptedException {
        submit("PO-1");
        String processId = process("PO-1").getProcessId();

        // A reject by either approver ends the run: step 2 and the process both become 4, and the
        // callback carries 4.
        assertTrue(approve(202, "PO-1", REJECT).isSuccess());
        assertEquals(Arrays.asList("1:0:201", "2:4:202,203"), flows("PO-1"));
        assertEquals(4, process("PO-1").getStatus());
        assertEquals(Collections.singletonList("PO-1:PURCHASE_ORDER:4"), callbacks());

        // the newest row of an approver is chosen by create_time, which has millisecond precision
        Thread.sleep(5);
        // Resubmitting restarts under the same process row: the status returns to 2, and a fresh
        // step 1 and step 2 are appended after the old rows.
        assertTrue(submit("PO-1").isSuccess());
        assertEquals(processId, process("PO-1").getProcessId());
        assertEquals(2, process("PO-1").getStatus());
        assertEquals(Arrays.asList("1:0:201", "2:4:202,203", "1:0:201", "2:1:202,203"), flows("PO-1"));
        // 202 is on both the rejected step 2 row and the new one; the pass acts on the newer row
        // and opens step 3 at index 4.
        assertTrue(approve(202, "PO-1", APPROVE_PASS).isSuccess());
        assertEquals("3:1:204", flows("PO-1").get(4));
    }

    @Test
    void approvalRefusesWhoMayNotDecideNow() {
        submit("PO-1");

        // 205 sits on step 4, not on the pending step 2.
        assertFailed(EnumI18nConstants.APPROVE_NO_PREMISSION, approve(205, "PO-1", APPROVE_PASS));
        // The starter 201 is only on step 1, a status 0 row, and gets the not-normal status
        // refusal rather than the permission one.
        assertFailed(EnumI18nConstants.APPROVE_ORDER_STATUS_NONORMAL, approve(201, "PO-1", APPROVE_PASS));
        approve(202, "PO-1", APPROVE_PASS);
        // Once 202 has passed step 2, 203 on the same step is told that it is already completed.
        assertFailed(EnumI18nConstants.APPROVE_ORDER_STATUS_COMPLETED, approve(203, "PO-1", APPROVE_PASS));
        // An unknown business number finds no flow rows.
        assertFailed(EnumI18nConstants.APPROVE_QUERY_FLOW_NODATA, approve(204, "PO-X", APPROVE_PASS));
        login(1, "admin", 2, "D1");
        // Disabling rule P (enable status 0) makes 204's otherwise valid decision on step 3 fail.
        ruleService.setEnable(Collections.singletonList(ruleId.intValue()), 0);
        assertFailed(EnumI18nConstants.APPROVE_RULE_FORBBIDEN, approve(204, "PO-1", APPROVE_PASS));
        assertEquals(Arrays.asList("1:0:201", "2:3:202,203", "3:1:204"), flows("PO-1"));
    }

    @Test
    void checkApprovePremissionTellsWhoMayApproveNow() {
        submit("PO-1");
        ApprovalPremissionDTO dto = new ApprovalPremissionDTO();
        dto.setBusinessNo("PO-1");

        // 203 is on the pending step and may approve; 204 is only on the later step 3 and is
        // refused.
        login(203, "u203", 1, "D1");
        assertTrue(processService.checkApprovePremission(dto).isSuccess());
        login(204, "u204", 1, "D1");
        assertFailed(EnumI18nConstants.APPROVE_NO_PREMISSION, processService.checkApprovePremission(dto));
        dto.setBusinessNo("PO-X");
        assertFailed(EnumI18nConstants.APPROVE_QUERY_FLOW_NODATA, processService.checkApprovePremission(dto));
    }

    @Test
    void flowRowsAreReadOldestFirst() {
        submit("PO-1");
        String processId = process("PO-1").getProcessId();

        // pageSize 1 limits the read to one row, and the oldest row comes first: step 1 by 201,
        // with the localized CREATE text as its note.
        List<ApprovalProcessNodeFlow> rows = processService.selectByParam(ApprovalProcessQueryDTO.builder().processId(processId).pageSize(1).build());

        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getNodeStep());
        assertEquals(201L, rows.get(0).getUserId());
        assertEquals(i18NService.getMessage(EnumApprovalStatus.CREATE.getI18Key()), rows.get(0).getApproveDesc());
        assertEquals(2, processService.selecByBusinessNo("PO-1").size());
    }

    @Test
    void recallMarksPendingStepAndProcess() {
        submit("PO-1");
        login(201, "u201", 1, "D1");

        // Recall sets the pending step 2 row to 5, with 201 as actor and the localized RECALL
        // note, sets the process to 5, and leaves 202 with nothing pending.
        assertTrue(processService.recallApproveProcess("PO-1").isSuccess());

        ApprovalProcessNodeFlow recalled = processService.selecByBusinessNo("PO-1").get(1);
        assertEquals(5, recalled.getStatus());
        assertEquals(201L, recalled.getUserId());
        assertEquals(i18NService.getMessage(EnumApprovalStatus.RECALL.getI18Key()), recalled.getApproveDesc());
        assertEquals(5, process("PO-1").getStatus());
        assertEquals(0, processService.selectByNoApprovalCount(202));
    }

    @Test
    void deleteRemovesProcessAndFlows() {
        submit("PO-1");
        submit("PO-2");

        // Deleting PO-1 removes its process and both of its flow rows, but leaves PO-2's two rows.
        assertTrue(processService.deleteApproveRelation("PO-1").isSuccess());

        assertTrue(processDao.selectByBusinessNo("PO-1").isEmpty());
        assertTrue(flows("PO-1").isEmpty());
        assertEquals(2, flows("PO-2").size());
    }

    @Test
    void pendingCountCountsOnlyPendingRowsOfTheUser() {
        submit("PO-1");
        submit("PO-2");
        // After 202 passes PO-2, 203 has only PO-1 pending and 204 has PO-2's step 3; the
        // starter's status 0 rows count nothing.
        approve(202, "PO-2", APPROVE_PASS);

        assertEquals(1, processService.selectByNoApprovalCount(203));
        assertEquals(1, processService.selectByNoApprovalCount(204));
        assertEquals(0, processService.selectByNoApprovalCount(201));
    }

    @Test
    void updateStatusSetsOneStatusOnSeveralProcesses() {
        submit("PO-1");
        submit("PO-2");
        submit("PO-3");

        // Returns the number of processes updated, 2 here; PO-3 keeps status 2.
        assertEquals(2, processService.updateStatusByBusinessNoList(Arrays.asList("PO-1", "PO-2"), 4));

        assertEquals(4, process("PO-1").getStatus());
        assertEquals(4, process("PO-2").getStatus());
        assertEquals(2, process("PO-3").getStatus());
    }

    @Test
    void submissionRefusals() {
        // A blank number, a null type and a null user id each get their own message; 201
        // submitting EXPENSE_CLAIM gets the rule type message, because rule P is for purchase
        // orders.
        assertFailed(EnumI18nConstants.APPROVE_BUSINESSNO_NONULL, submit(" ", PURCHASE_ORDER, 201));
        assertFailed(EnumI18nConstants.APPROVE_BUSINESSTYPE_NONULL, submit("PO-1", null, 201));
        assertFailed(EnumI18nConstants.APPROVE_USERID_NONULL, submit("PO-1", PURCHASE_ORDER, null));
        assertFailed(EnumI18nConstants.APPROVE_RULE_TYPE_NOCORRECT, submit("PO-1", EXPENSE_CLAIM, 201));
        assertTrue(processDao.selectByBusinessNo("PO-1").isEmpty());
        assertTrue(callbacks().isEmpty());

        // With rule P disabled, submission passes at once as if there were no rule: no process row
        // and a status 3 callback.
        ruleService.setEnable(Collections.singletonList(ruleId.intValue()), 0);
        assertTrue(submit("PO-1").isSuccess());
        assertTrue(processDao.selectByBusinessNo("PO-1").isEmpty());
        assertEquals(Collections.singletonList("PO-1:PURCHASE_ORDER:3"), callbacks());
    }

    @Test
    void ruleEditedInFlightMovesPendingSteps() {
        // Before the edit, PO-1 waits at step 2 and PO-2 waits at step 4.
        submit("PO-1");
        submit("PO-2");
        approve(202, "PO-2", APPROVE_PASS);
        approve(204, "PO-2", APPROVE_PASS);
        assertEquals("4:1:205", flows("PO-2").get(3));

        login(1, "admin", 2, "D1");
        // The edited rule keeps start user 201 but has the nodes 206 then 204, two steps instead
        // of three.
        ApprovalDTO dto = rule("P", new int[]{201}, new int[]{206}, new int[]{204});
        dto.setId(ruleId);
        // The update moves pending steps: PO-1's step 2 now lists 206, and PO-2, waiting on a step
        // 4 that no longer exists, loses that row and completes with status 3 and a pass callback.
        ruleService.update(dto);

        assertEquals(Arrays.asList("1:0:201", "2:1:206"), flows("PO-1"));
        assertEquals(2, process("PO-1").getStatus());
        assertEquals(Arrays.asList("1:0:201", "2:3:202,203", "3:3:204"), flows("PO-2"));
        assertEquals(3, process("PO-2").getStatus());
        assertEquals(Collections.singletonList("PO-2:PURCHASE_ORDER:3"), callbacks());
    }

    @Test
    void daoLookups() {
        // Writes rows directly through the DAOs so that each lookup runs on fixed ids.
        ApprovalProcess process = new ApprovalProcess();
        process.setProcessId("AP-T1");
        process.setRuleId(ruleId.intValue());
        process.setBusinessNo("D-1");
        process.setStatus(2);
        processDao.insert(process);
        process.setProcessId("AP-T2");
        process.setBusinessNo("D-2");
        // The second rows go through insertBySelective, so both insert paths are exercised.
        processDao.insertBySelective(process);
        ApprovalProcessNodeFlow flow = new ApprovalProcessNodeFlow();
        flow.setFlowId("F-1");
        flow.setProcessId("AP-T1");
        flow.setRuleId(ruleId);
        flow.setNodeStep(2);
        flow.setBusinessNo("D-1");
        flow.setNodeUserIds("202");
        flow.setUserId(202L);
        flow.setStatus(3);
        flowDao.insert(flow);
        flow.setFlowId("F-2");
        flow.setNodeStep(3);
        flow.setNodeUserIds("204");
        flow.setUserId(null);
        flow.setStatus(1);
        flowDao.insertBySelective(flow);

        assertNotNull(processDao.selectByPrimaryKey("AP-T1").getCreateTime());
        assertEquals(2, processDao.selectByPrimaryKeyList(Arrays.asList("AP-T1", "AP-T2")).size());
        assertEquals(2, processDao.selectByRuleIDAndStatus(ruleId, 2).size());
        assertEquals("202", flowDao.selectByPrimaryKey("F-1").getNodeUserIds());
        // Flow rows of a process come back in the order they were written, F-1 before F-2.
        assertEquals(Arrays.asList("F-1", "F-2"), flowDao.selectByProcessId("AP-T1").stream().map(ApprovalProcessNodeFlow::getFlowId).collect(Collectors.toList()));
        assertEquals("F-1", flowDao.selectByProcessUserId("AP-T1", 202).get(0).getFlowId());
        // F-2 is the only status 1 row under rule P, because no document was submitted in this
        // test.
        assertEquals("F-2", flowDao.selectByRuleIdStatus(ruleId, 1).get(0).getFlowId());
        assertEquals(2, flowDao.selectByProcessIdList(Collections.singletonList("AP-T1")).size());

        // Each delete reports one affected row, after which the lookup returns null.
        assertEquals(1, flowDao.deleteByPrimaryKey("F-1"));
        assertNull(flowDao.selectByPrimaryKey("F-1"));
        assertEquals(1, processDao.deleteByPrimaryKey("AP-T2"));
        assertNull(processDao.selectByPrimaryKey("AP-T2"));
    }
}
