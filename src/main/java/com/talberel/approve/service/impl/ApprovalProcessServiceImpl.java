/*
 * Runs a multi-step approval workflow for business records keyed by businessNo: starting,
 * deciding, recalling, permission checks and deletion. startApprovalProcess resolves the
 * requester's rule through UserService. It writes an ApprovalProcess row plus flow rows for the
 * two lowest node steps: step 1 as CREATE and the next as NO_APPROVE. approvalProcess then records
 * a decision on a pending row and either appends the next step's row or closes the process.
 * Closing decisions, and starts that need no approval, reach the business side through
 * ApprovalCompleteService.callback, and sendMsg pushes refreshed pending counts to the approvers
 * concerned.
 */
package com.talberel.approve.service.impl;

import com.alibaba.fastjson.JSON;
import com.talberel.approve.bo.ApproveResultBO;
import com.talberel.approve.bo.BusinessResultBO;
import com.talberel.approve.dao.ApprovalProcessDao;
import com.talberel.approve.dao.ApprovalProcessNodeFlowDao;
import com.talberel.approve.dto.ApprovalPremissionDTO;
import com.talberel.approve.dto.ApprovalProcessQueryDTO;
import com.talberel.approve.dto.ApproveRequestDTO;
import com.talberel.approve.entity.ApprovalNode;
import com.talberel.approve.entity.ApprovalProcess;
import com.talberel.approve.entity.ApprovalProcessNodeFlow;
import com.talberel.approve.entity.ApprovalRuleInfo;
import com.talberel.approve.enumConstant.EnumApprovalStatus;
import com.talberel.approve.enumConstant.EnumApproveBusinessType;
import com.talberel.approve.mapper.ApprovalNodeMapper;
import com.talberel.approve.mapper.ApprovalRuleInfoMapper;
import com.talberel.approve.service.ApprovalProcessService;
import com.talberel.base.bo.WebSocketMsgBO;
import com.talberel.base.entity.ApprovalCountInfo;
import com.talberel.base.entity.User;
import com.talberel.base.service.ApprovalCompleteService;
import com.talberel.base.service.I18NService;
import com.talberel.base.service.UserService;
import com.talberel.base.util.ShiroUtils;
import com.talberel.base.websoket.WebSocketMsgHandler;
import com.talberel.play.enumConstant.EnumBusinessScene;
import com.talberel.wbs.enumConstant.EnumI18nConstants;
import com.talberel.wbs.http.ResultMessage;
import com.talberel.wbs.utils.SequenceUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.socket.TextMessage;

/**
 * @Description: 审批流程业务接口实现
 */
@Service
public class ApprovalProcessServiceImpl implements ApprovalProcessService {
    private static final Logger log = LoggerFactory.getLogger(ApprovalProcessServiceImpl.class);
    @Autowired
    private ApprovalProcessDao approvalProcessDao;
    /**
     * Holds one row per process step; rows in NO_APPROVE are the ones approvers act on, recall
     * cancels, and that selectByNoApprovalCount counts for the pushes.
     */
    @Autowired
    private ApprovalProcessNodeFlowDao approvalProcessNodeFlowDao;
    @Resource
    private ApprovalRuleInfoMapper approvalRuleInfoMapper;
    @Autowired
    private ApprovalNodeMapper approvalNodeMapper;
    @Autowired
    private UserService userService;
    @Autowired
    private ApprovalCompleteService approvalCompleteService;
    @Autowired
    private I18NService i18NService;

    /**
     * Validates the request, then either calls back at once as passed (no rule, disabled rule) or
     * creates or reuses the process and seeds its first flow rows. Failures return a failed
     * ResultMessage with an i18n text; this method is not transactional, so rows written before a
     * later exception stay in place.
     */
    @Override
    public ResultMessage startApprovalProcess(ApproveRequestDTO approveRequestDTO) {
        //1.校验参数
        ResultMessage resultMessage = this.checkApproveRequestDTO(approveRequestDTO);
        // An invalid request stops here, before any lookup or write.
        if (!resultMessage.isSuccess()) {
            return resultMessage;
        }
        String businessNo = approveRequestDTO.getBusinessNo();
        EnumApproveBusinessType businessType = approveRequestDTO.getBusinessType();
        Integer userId = approveRequestDTO.getUserId();

        //3.判断该用户是否存在审核规则且在使用中
        Boolean isCallback = false;
        // Looks up approval rule ids for a one-element user list; an empty result means the user
        // has no rule and the request is passed without approval.
        List<Integer> approvalIdList = userService.queryApprovalUserList(ImmutableMap.builder().put("userIds", Lists.newArrayList(userId)).build());
        if (CollectionUtils.isEmpty(approvalIdList)) {
            isCallback = true;
        }
        ApprovalRuleInfo approvalRuleInfo = null;
        if (!isCallback) {
            // Only the first rule id is used when several are returned.
            Integer approvalRuleId = approvalIdList.stream().findFirst().get();
            approvalRuleInfo = approvalRuleInfoMapper.load(approvalRuleId.longValue());
            // enableStatus 0 counts as disabled and is handled like having no rule.
            if (approvalRuleInfo == null || approvalRuleInfo.getEnableStatus() == 0) {
                isCallback = true;
            }
        }
        // Auto-pass path: the business side gets APPROVE_PASS through the callback and no process
        // or flow rows are written.
        if (isCallback) {
            BusinessResultBO businessResultBO = BusinessResultBO.builder().businessNo(businessNo).businessType(businessType).approveStatus(EnumApprovalStatus.APPROVE_PASS.getCode()).approveDesc(EnumApprovalStatus.APPROVE_PASS.getDesc()).build();
            //无需审批，直接回调业务端，按审批通过处理
            approvalCompleteService.callback(businessResultBO);
            return ResultMessage.createSuccessResult();
        }
        if (approvalRuleInfo != null) {
            EnumApproveBusinessType approvalType = EnumApproveBusinessType.find(approvalRuleInfo.getApprovalType());
            // The rule's approvalType must be the same enum constant as the request's
            // businessType, otherwise nothing is written and a failure is returned.
            if (businessType != approvalType) {
                return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_RULE_TYPE_NOCORRECT.getCode()));
            }
        } else {
            approvalRuleInfo = new ApprovalRuleInfo();
        }
        //4.根据审批id查找审核节点以及节点人员
        List<ApprovalNode> approvalNodeList = approvalNodeMapper.selectByRuleId(approvalRuleInfo.getId());
        // A rule without nodes fails before the process table is touched.
        if (CollectionUtils.isEmpty(approvalNodeList)) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_QUERY_FLOW_NODATA.getCode()));
        }
        //4.校验是否已经发过审批，如果已经发过，更新，否则新增
        ApprovalProcess approvalProcess = null;
        List<ApprovalProcess> approvalProcessList = approvalProcessDao.selectByBusinessNo(businessNo);
        // A resubmission reuses the first existing process for this businessNo and resets its
        // status to APPROVING. A step still pending from the earlier round is removed; new flow
        // rows are then added under the same processId alongside the decided ones.
        if (CollectionUtils.isNotEmpty(approvalProcessList)) {
            approvalProcess = approvalProcessList.stream().findFirst().get();
            approvalProcessNodeFlowDao.selectByProcessId(approvalProcess.getProcessId()).stream()
                    .filter(flow -> EnumApprovalStatus.NO_APPROVE.getCode() == flow.getStatus())
                    .forEach(flow -> approvalProcessNodeFlowDao.deleteByPrimaryKey(flow.getFlowId()));
            approvalProcess.setStatus(EnumApprovalStatus.APPROVING.getCode());
            approvalProcessDao.updateByPrimaryKey(approvalProcess);
        } else {
            approvalProcess = new ApprovalProcess();
            // New processes get their id from the sequence generator for the APPROVE_PROCESS
            // scene; rule, business and creator details come from the request and rule.
            approvalProcess.setProcessId(SequenceUtils.getSeqID(EnumBusinessScene.APPROVE_PROCESS.getCode()));
            approvalProcess.setRuleId(approvalRuleInfo.getId().intValue());
            approvalProcess.setBusinessNo(businessNo);
            approvalProcess.setBusinessType(businessType.getCode());
            approvalProcess.setBusinessDesc(businessType.getDesc());
            approvalProcess.setStatus(EnumApprovalStatus.APPROVING.getCode());
            approvalProcess.setCreateUserId(userId.longValue());
            approvalProcess.setCreateUserName(approveRequestDTO.getUserName());
            approvalProcessDao.insert(approvalProcess);
        }
        String processId = approvalProcess.getProcessId();
        //5.生成审批流程和节点，只生成前两个节点即可，后续节点在审批通过时动态生成
        List<ApprovalProcessNodeFlow> approvalProcessNodeFlowList = Lists.newArrayList();
        // Copied into an effectively final local so the lambda below can read it.
        ApprovalRuleInfo finalApprovalRuleInfo = approvalRuleInfo;
        // The lambda cannot assign a local, so the approvers to notify are passed out through this
        // holder. It ends up with the ids of the last non-step-1 node of the two. If the rule has
        // a single node it stays empty, sendMsg sends nothing and the process passes at once.
        AtomicReference<String> approve = new AtomicReference<>("");
        // Nodes are sorted by nodeStep ascending and only the first two become rows; for steps 1,
        // 2, 3 rows are made for 1 and 2, and the row for 3 is added by approvalProcess when step
        // 2 passes.
        approvalNodeList.stream().sorted(Comparator.comparing(ApprovalNode::getNodeStep)).limit(2).forEach(approvalNode -> {
            ApprovalProcessNodeFlow processNodeFlow = new ApprovalProcessNodeFlow();
            processNodeFlow.setFlowId(SequenceUtils.getSeqID(EnumBusinessScene.APPROVE_PROCESS_FLOW.getCode()));
            processNodeFlow.setProcessId(processId);
            processNodeFlow.setNodeId(approvalNode.getId());
            processNodeFlow.setRuleId(finalApprovalRuleInfo.getId());
            processNodeFlow.setNodeStep(approvalNode.getNodeStep());
            processNodeFlow.setBusinessNo(businessNo);
            processNodeFlow.setBusinessType(businessType.getCode());
            processNodeFlow.setBusinessDesc(businessType.getDesc());
            processNodeFlow.setNodeUserIds(approvalNode.getNodeUserIds());
            processNodeFlow.setNodeUserNames(approvalNode.getNodeUserNames());
            //第一个节点为发起节点，记录发起人
            if (approvalNode.getNodeStep() == 1) {
                processNodeFlow.setUserId(userId.longValue());
                processNodeFlow.setUserName(approveRequestDTO.getUserName());
                String approveDesc = i18NService.getMessage(EnumApprovalStatus.CREATE.getI18Key());
                processNodeFlow.setApproveDesc(approveDesc);
                processNodeFlow.setStatus(EnumApprovalStatus.CREATE.getCode());
            } else {
                processNodeFlow.setStatus(EnumApprovalStatus.NO_APPROVE.getCode());
                log.info("待审核人信息：{}", approvalNode.getNodeUserIds());
                approve.set(approvalNode.getNodeUserIds());
            }
            approvalProcessNodeFlowList.add(processNodeFlow);
        });
        // The rows are stored before sendMsg so the pushed counts already include the new pending
        // row.
        approvalProcessNodeFlowDao.insertBatch(approvalProcessNodeFlowList);
        sendMsg(approve.get());
        // A blank holder means neither seeded row is pending, so the process is marked passed and
        // the business side is called back in the same call.
        if (StringUtils.isBlank(approve.get())) {
            approvalProcess.setStatus(EnumApprovalStatus.APPROVE_PASS.getCode());
            approvalProcessDao.updateByPrimaryKey(approvalProcess);
            approvalCompleteService.callback(BusinessResultBO.builder().businessNo(businessNo).businessType(businessType).approveStatus(EnumApprovalStatus.APPROVE_PASS.getCode()).approveDesc(EnumApprovalStatus.APPROVE_PASS.getDesc()).build());
        }
        //返回结果
        return ResultMessage.createSuccessResult();
    }

    /**
     * Records the current Shiro user's decision on the newest flow row they are named on, then
     * either adds the next step's row or closes the process and calls back. Runs in one
     * transaction, so an exception undoes the flow and process updates made here.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class, RuntimeException.class})
    public ResultMessage approvalProcess(ApproveResultBO approveResultBO) {
        //1.查询审批记录，判断审批记录是否处于审批中，且后续点审批中时是否满足审核规则
        String businessNo = approveResultBO.getBusinessNo();
        ApprovalProcessQueryDTO processQueryDTO = ApprovalProcessQueryDTO.builder().businessNo(businessNo).build();
        processQueryDTO.setPageSize(1000);
        // Reads up to 1000 flow rows for the businessNo, across every process that shares it, so
        // resubmitted rounds are included.
        List<ApprovalProcessNodeFlow> processNodeFlowList = approvalProcessNodeFlowDao.selectByParam(processQueryDTO);
        if (CollectionUtils.isEmpty(processNodeFlowList)) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_QUERY_FLOW_NODATA.getCode()));
        }
        User user = ShiroUtils.getCurrentUser();
        Integer approveStatus = approveResultBO.getApproveStatus();
        //判断用户权限
        ApprovalProcessNodeFlow currentNodeFlow = processNodeFlowList.stream().filter(nodeFlow -> {
            String[] userIdArray = nodeFlow.getNodeUserIds().split(",");
            List<String> userIdList = Arrays.asList(userIdArray);
            if (userIdList.contains(String.valueOf(user.getUserId()))) {
                return true;
            }
            return false;
        }).max(Comparator.comparing(ApprovalProcessNodeFlow::getCreateTime)).orElse(null);
        //判断用户是否有审核权限
        if (currentNodeFlow == null) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_NO_PREMISSION.getCode()));
        }
        //当前节点已通过，或者已驳回，不能操作
        if (EnumApprovalStatus.APPROVE_PASS.getCode() == currentNodeFlow.getStatus() || EnumApprovalStatus.REJECT.getCode() == currentNodeFlow.getStatus()) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_ORDER_STATUS_COMPLETED.getCode()));
        }
        //当前节点非审批中不能操作
        if (EnumApprovalStatus.NO_APPROVE.getCode() != currentNodeFlow.getStatus()) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_ORDER_STATUS_NONORMAL.getCode()));
        }
        ApprovalRuleInfo ruleInfo = approvalRuleInfoMapper.load(currentNodeFlow.getRuleId());
        // A disabled rule blocks the decision; a rule that no longer loads does not block it, but
        // then no next step is created below.
        if (Optional.ofNullable(ruleInfo).isPresent() && ruleInfo.getEnableStatus() == 0) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_RULE_FORBBIDEN.getCode()));
        }

        //填充审核结果，当前审批人信息
        currentNodeFlow.setApproveDesc(approveResultBO.getApproveDesc());
        currentNodeFlow.setStatus(approveStatus);
        currentNodeFlow.setUserId(user.getUserId().longValue());
        currentNodeFlow.setUserName(user.getUserName());
        approvalProcessNodeFlowDao.updateByPrimaryKey(currentNodeFlow);
        //判断当前节点是否还有后续节点，如果有，且审核结果为通过，生成下一节点
        Integer currentNodeStep = currentNodeFlow.getNodeStep();
        List<ApprovalNode> approvalNodeList = approvalNodeMapper.selectByRuleId(currentNodeFlow.getRuleId());
        //有后续节点
        if (CollectionUtils.isNotEmpty(approvalNodeList) && Optional.ofNullable(ruleInfo).isPresent()) {
            Integer maxNodeStep = approvalNodeList.stream().max(Comparator.comparing(ApprovalNode::getNodeStep)).map(ApprovalNode::getNodeStep).get();
            // Only a pass below the highest step moves on; with max step 3, passing step 2 creates
            // step 3, while passing step 3 or any reject closes the process.
            if (EnumApprovalStatus.APPROVE_PASS.getCode() == approveStatus && maxNodeStep.compareTo(currentNodeFlow.getNodeStep()) > 0) {
                // Steps are expected to be consecutive: the next node must have exactly
                // currentStep + 1, and with steps 1, 2, 4 get() throws when step 2 passes, rolling
                // the transaction back.
                ApprovalNode nextNode = approvalNodeList.stream().filter(node -> {
                    if (node.getNodeStep().compareTo(currentNodeStep + 1) == 0) {
                        return true;
                    }
                    return false;
                }).findFirst().get();
                ApprovalProcessNodeFlow nextNodeFlow = new ApprovalProcessNodeFlow();
                // Copying the current row carries processId, ruleId and business fields into the
                // new row; the per-step fields are then reset to an undecided state for the next
                // node.
                BeanUtils.copyProperties(currentNodeFlow, nextNodeFlow);
                nextNodeFlow.setFlowId(SequenceUtils.getSeqID(EnumBusinessScene.APPROVE_PROCESS_FLOW.getCode()));
                nextNodeFlow.setNodeId(nextNode.getId());
                nextNodeFlow.setNodeStep(nextNode.getNodeStep());
                nextNodeFlow.setStatus(EnumApprovalStatus.NO_APPROVE.getCode());
                nextNodeFlow.setApproveDesc(null);
                nextNodeFlow.setUserId(null);
                nextNodeFlow.setUserName(null);
                nextNodeFlow.setNodeUserIds(nextNode.getNodeUserIds());
                nextNodeFlow.setNodeUserNames(nextNode.getNodeUserNames());
                approvalProcessNodeFlowDao.insertBySelective(nextNodeFlow);
                // Only the next step's approvers get a refreshed count here, and the process keeps
                // its APPROVING status.
                sendMsg(nextNode.getNodeUserIds());
                return ResultMessage.createSuccessResult();
            }
        }
        //当前节点无下一节点,或者当前节点未通过审批
        //更改审核流程状态
        ApprovalProcess approvalProcess = approvalProcessDao.selectByPrimaryKey(currentNodeFlow.getProcessId());
        approvalProcess.setStatus(approveResultBO.getApproveStatus());
        approvalProcessDao.updateByPrimaryKey(approvalProcess);
        // The deciding step's approvers are pushed new counts because their row is no longer
        // pending.
        sendMsg(currentNodeFlow.getNodeUserIds());
        //回调业务端改变业务状态
        BusinessResultBO businessResultBO = BusinessResultBO.builder().businessNo(businessNo).businessType(EnumApproveBusinessType.find(approvalProcess.getBusinessType())).approveStatus(approveStatus).approveDesc(approveResultBO.getApproveDesc()).build();
        approvalCompleteService.callback(businessResultBO);
        return ResultMessage.createSuccessResult();
    }

    /**
     * Runs the same row lookup and status checks as approvalProcess for the current user without
     * writing anything, so a success here means a decision could be recorded; unlike
     * approvalProcess it does not check whether the rule is disabled.
     */
    @Override
    public ResultMessage checkApprovePremission(ApprovalPremissionDTO approvalPremissionDTO) {
        //1.查询审批记录
        String businessNo = approvalPremissionDTO.getBusinessNo();
        ApprovalProcessQueryDTO processQueryDTO = ApprovalProcessQueryDTO.builder().businessNo(businessNo).build();
        processQueryDTO.setPageSize(1000);
        List<ApprovalProcessNodeFlow> processNodeFlowList = approvalProcessNodeFlowDao.selectByParam(processQueryDTO);
        if (CollectionUtils.isEmpty(processNodeFlowList)) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_QUERY_FLOW_NODATA.getCode()));
        }
        User user = ShiroUtils.getCurrentUser();
        //判断用户权限
        ApprovalProcessNodeFlow currentNodeFlow = processNodeFlowList.stream().filter(nodeFlow -> {
            String[] userIdArray = nodeFlow.getNodeUserIds().split(",");
            List<String> userIdList = Arrays.asList(userIdArray);
            if (userIdList.contains(String.valueOf(user.getUserId()))) {
                return true;
            }
            return false;
        }).max(Comparator.comparing(ApprovalProcessNodeFlow::getCreateTime)).orElse(null);
        //判断用户是否有审核权限
        if (currentNodeFlow == null) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_NO_PREMISSION.getCode()));
        }
        //当前节点已通过，或者已驳回，不能操作
        if (EnumApprovalStatus.APPROVE_PASS.getCode() == currentNodeFlow.getStatus() || EnumApprovalStatus.REJECT.getCode() == currentNodeFlow.getStatus()) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_ORDER_STATUS_COMPLETED.getCode()));
        }
        //当前节点非审批中不能操作
        if (EnumApprovalStatus.NO_APPROVE.getCode() != currentNodeFlow.getStatus()) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_ORDER_STATUS_NONORMAL.getCode()));
        }
        return ResultMessage.createSuccessResult();
    }

    @Override
    public List<ApprovalProcessNodeFlow> selecByBusinessNo(String businessNo) {
        return approvalProcessNodeFlowDao.selecByBusinessNo(businessNo);
    }

    /**
     * Cancels the pending step of the newest process for businessNo, marking both that flow row
     * and the process as RECALL and recording the current user as the actor.
     */
    @Override
    public ResultMessage recallApproveProcess(String businessNo) {
        List<ApprovalProcess> processList = approvalProcessDao.selectByBusinessNo(businessNo);
        // Recall acts on the newest process for the businessNo. With none, the flow rows are read
        // by businessNo alone.
        ApprovalProcess approvalProcess = processList.stream().max(Comparator.comparing(ApprovalProcess::getCreateTime)).orElseGet(ApprovalProcess::new);
        ApprovalProcessQueryDTO processQueryDTO = ApprovalProcessQueryDTO.builder().businessNo(businessNo).build();
        processQueryDTO.setPageSize(1000);
        // The processId filter is added only when a process was found, narrowing the rows to the
        // newest round.
        if (StringUtils.isNotEmpty(approvalProcess.getProcessId())) {
            processQueryDTO.setProcessId(approvalProcess.getProcessId());
        }
        List<ApprovalProcessNodeFlow> processNodeFlowList = approvalProcessNodeFlowDao.selectByParam(processQueryDTO);
        if (CollectionUtils.isEmpty(processNodeFlowList)) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_QUERY_FLOW_NODATA.getCode()));
        }
        // Takes the first NO_APPROVE row in the order the query returns; step 1 rows are CREATE
        // and never match.
        ApprovalProcessNodeFlow currentNodeFlow = processNodeFlowList.stream().filter(processNode -> {
            return EnumApprovalStatus.NO_APPROVE.getCode() == processNode.getStatus();
        }).findFirst().orElse(null);
        // With no pending row, nothing changes and success is still returned.
        if (currentNodeFlow != null) {
            //撤回当前节点
            currentNodeFlow.setStatus(EnumApprovalStatus.RECALL.getCode());
            currentNodeFlow.setApproveDesc(i18NService.getMessage(EnumApprovalStatus.RECALL.getI18Key()));
            User user = ShiroUtils.getCurrentUser();
            currentNodeFlow.setUserId(user.getUserId().longValue());
            currentNodeFlow.setUserName(user.getUserName());
            approvalProcessNodeFlowDao.updateByPrimaryKey(currentNodeFlow);
            //撤回整个审核流程
            approvalProcess.setStatus(EnumApprovalStatus.RECALL.getCode());
            approvalProcessDao.updateByPrimaryKey(approvalProcess);
            // The recalled step's approvers are pushed counts that no longer include this row.
            sendMsg(currentNodeFlow.getNodeUserIds());
        }
        return ResultMessage.createSuccessResult();
    }

    /**
     * Removes the process rows and then the flow rows for businessNo inside one transaction, so an
     * exception in the second delete also undoes the first.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class, RuntimeException.class})
    public ResultMessage deleteApproveRelation(String businessNo) {
        //删除审核流程表数据
        approvalProcessDao.deleteByBusinessNo(businessNo);
        //删除审核流程节点表数据
        approvalProcessNodeFlowDao.deleteByBusinessNo(businessNo);
        return ResultMessage.createSuccessResult();
    }

    @Override
    public List<ApprovalProcessNodeFlow> selectByParam(ApprovalProcessQueryDTO processQueryDTO) {
        return approvalProcessNodeFlowDao.selectByParam(processQueryDTO);
    }

    @Autowired
    WebSocketMsgHandler webSocketMsgHandler;

    //待审核数量推送
    private void sendMsg(String userIds) {
        if (StringUtils.isNotBlank(userIds)) {
            Arrays.stream(userIds.split(",")).forEach(x -> {
                // A non-numeric entry is logged and skipped while the remaining ids are still
                // sent; Integer.parseInt rejects surrounding spaces, so " 5" is skipped.
                try {
                    int userId = Integer.parseInt(x);
                    int approvalCount = selectByNoApprovalCount(userId);
                    ApprovalCountInfo approvalCountInfo = new ApprovalCountInfo();
                    approvalCountInfo.setUserId(userId);
                    approvalCountInfo.setCount(approvalCount);
                    // The message body is the ApprovalCountInfo for one user, serialized with
                    // fastjson inside the WebSocketMsgBO wrapper.
                    WebSocketMsgBO msgBO = new WebSocketMsgBO("17", "", approvalCountInfo);
                    TextMessage msg = new TextMessage(JSON.toJSONString(msgBO));
                    webSocketMsgHandler.sendMessageToAllUsers(msg);
                    log.info("send approvalCount info to userId:[{}],and approvalCount:[{}]", userId, approvalCount);
                } catch (NumberFormatException e) {
                    log.error("待审核数量推送失败", e);
                }
            });
        }
    }

    /**
     * Used by sendMsg after each write so the pushed count reflects rows just inserted or updated.
     */
    @Override
    public int selectByNoApprovalCount(Integer userId) {
        return approvalProcessNodeFlowDao.selectByNoApprovalCount(userId);
    }

    /**
     * Bulk status change on process rows by business number; no callback or WebSocket push is made
     * here.
     */
    @Override
    public int updateStatusByBusinessNoList(List<String> list, Integer status) {
        return approvalProcessDao.updateStatusByBusinessNoList(list, status);
    }

    /**
     * Checks businessNo (not blank), businessType and userId in that order and returns the first
     * failure found; userName is not checked, and a null request throws on the first getter.
     */
    private ResultMessage checkApproveRequestDTO(ApproveRequestDTO approveRequestDTO) {
        //1.参数校验
        if (StringUtils.isBlank(approveRequestDTO.getBusinessNo())) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_BUSINESSNO_NONULL.getCode()));
        }
        EnumApproveBusinessType businessType = approveRequestDTO.getBusinessType();
        if (businessType == null) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_BUSINESSTYPE_NONULL.getCode()));
        }
        Integer userId = approveRequestDTO.getUserId();
        if (userId == null) {
            return ResultMessage.createFailedResult(i18NService.getMessage(EnumI18nConstants.APPROVE_USERID_NONULL.getCode()));
        }
        return ResultMessage.createSuccessResult();
    }
}
