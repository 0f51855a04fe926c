/*
 * Implements ApprovalProcessNodeFlowDao on top of an injected ApprovalProcessNodeFlowMapper. Most
 * methods pass their arguments straight through. Two lookups, by business number and by process
 * id, have no mapper statement of their own. They build an ApprovalProcessQueryDTO with the single
 * key set and reuse the mapper's general selectByParam query. The pending-approval count supplies
 * the NO_APPROVE status code itself, so callers need only a user id.
 */
package com.talberel.approve.dao.impl;

import com.talberel.approve.dao.ApprovalProcessNodeFlowDao;
import com.talberel.approve.dto.ApprovalProcessQueryDTO;
import com.talberel.approve.entity.ApprovalProcessNodeFlow;
import com.talberel.approve.enumConstant.EnumApprovalStatus;
import com.talberel.approve.mapper.ApprovalProcessNodeFlowMapper;
import com.talberel.base.service.page.PageBaseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ApprovalProcessNodeFlowDaoImpl extends PageBaseService<ApprovalProcessNodeFlowMapper> implements ApprovalProcessNodeFlowDao {

    /**
     * Injected by Spring; every method below calls through it, so the class only works as a
     * container-managed bean.
     */
    @Autowired
    private ApprovalProcessNodeFlowMapper processNodeFlowMapper;

    @Override
    public int insert(ApprovalProcessNodeFlow approvalProcessNodeFlow) {
        return processNodeFlowMapper.insert(approvalProcessNodeFlow);
    }

    @Override
    public int insertBatch(List<ApprovalProcessNodeFlow> processFlowList) {
        // The whole list goes to one mapper call, which binds it as "processFlowList". The
        // returned int is what that single statement reports.
        return processNodeFlowMapper.insertBatch(processFlowList);
    }

    @Override
    public int insertBySelective(ApprovalProcessNodeFlow approvalProcessNodeFlow) {
        return processNodeFlowMapper.insertBySelective(approvalProcessNodeFlow);
    }

    @Override
    public int deleteByPrimaryKey(String flowId) {
        return processNodeFlowMapper.deleteByPrimaryKey(flowId);
    }

    @Override
    public int deleteByBusinessNo(String businessNo) {
        return processNodeFlowMapper.deleteByBusinessNo(businessNo);
    }

    @Override
    public int updateByPrimaryKey(ApprovalProcessNodeFlow approvalProcessNodeFlow) {
        return processNodeFlowMapper.updateByPrimaryKey(approvalProcessNodeFlow);
    }

    @Override
    public ApprovalProcessNodeFlow selectByPrimaryKey(String flowId) {
        return processNodeFlowMapper.selectByPrimaryKey(flowId);
    }

    /**
     * Builds a query DTO with only businessNo set and runs the shared selectByParam statement.
     * Which rows match depends on how that statement treats the DTO's unset fields.
     */
    @Override
    public List<ApprovalProcessNodeFlow> selecByBusinessNo(String businessNo) {
        return processNodeFlowMapper
                .selectByParam(ApprovalProcessQueryDTO.builder()
                        .businessNo(businessNo).build());
    }

    /**
     * Same approach as the business-number lookup, but the DTO carries only processId.
     */
    @Override
    public List<ApprovalProcessNodeFlow> selectByProcessId(String processId) {
        return processNodeFlowMapper.selectByParam(ApprovalProcessQueryDTO.builder()
                .processId(processId).build());
    }

    @Override
    public List<ApprovalProcessNodeFlow> selectByParam(ApprovalProcessQueryDTO processQueryDTO) {
        return processNodeFlowMapper.selectByParam(processQueryDTO);
    }

    /**
     * Looks up the code of EnumApprovalStatus.NO_APPROVE and passes it to the mapper together with
     * the user id. The mapper takes the status as its "code" parameter.
     */
    @Override
    public int selectByNoApprovalCount(Integer userId) {
        int code = EnumApprovalStatus.NO_APPROVE.getCode();
        return processNodeFlowMapper.selectByNoApprovalCount(code, userId);
    }

    @Override
    public List<ApprovalProcessNodeFlow> selectByProcessUserId(String processId, Integer userId) {
        return processNodeFlowMapper.selectByProcessUserId(processId, userId);
    }

    @Override
    public List<ApprovalProcessNodeFlow> selectByRuleIdStatus(Long ruleId, Integer status) {
        return processNodeFlowMapper.selectByRuleIdStatus(ruleId, status);
    }

    @Override
    public List<ApprovalProcessNodeFlow> selectByProcessIdList(List<String> processIdList) {
        return processNodeFlowMapper.selectByProcessIdList(processIdList);
    }
}
