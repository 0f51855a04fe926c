/*
 * Declares persistence for the per-node flow records of an approval process. Rows can be written
 * singly or in a batch, and read by flow id, business number, process id, a user within a process,
 * rule id with status, or a free query DTO.
 */
package com.talberel.approve.dao;

import com.talberel.approve.dto.ApprovalProcessQueryDTO;
import com.talberel.approve.entity.ApprovalProcessNodeFlow;

import java.util.List;

/**
 * 审批节点流程表
 */
public interface ApprovalProcessNodeFlowDao {

    int insert(ApprovalProcessNodeFlow approvalProcessNodeFlow);

    int insertBatch(List<ApprovalProcessNodeFlow> processFlowList);

    int insertBySelective(ApprovalProcessNodeFlow approvalProcessNodeFlow);

    int deleteByPrimaryKey(String flowId);

    int deleteByBusinessNo(String businessNo);

    int updateByPrimaryKey(ApprovalProcessNodeFlow approvalProcessNodeFlow);

    ApprovalProcessNodeFlow selectByPrimaryKey(String flowId);

    /**
     * The name is spelled "selecByBusinessNo" here and in the implementing class, so callers must
     * use that exact spelling.
     */
    List<ApprovalProcessNodeFlow> selecByBusinessNo(String businessNo);

    List<ApprovalProcessNodeFlow> selectByProcessId(String processId);

    List<ApprovalProcessNodeFlow> selectByParam(ApprovalProcessQueryDTO processQueryDTO);

    /**
     * Takes only the user id: the status being counted is supplied by the implementation, not the
     * caller.
     */
    int selectByNoApprovalCount(Integer userId);

    List<ApprovalProcessNodeFlow> selectByProcessUserId(String processId, Integer userId);

    List<ApprovalProcessNodeFlow> selectByRuleIdStatus(Long ruleId, Integer status);

    List<ApprovalProcessNodeFlow> selectByProcessIdList(List<String> processIdList);
}
