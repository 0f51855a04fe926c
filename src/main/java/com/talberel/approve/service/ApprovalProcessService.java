/*
 * Declares the approval-process service: submitting a business item for approval, approving a
 * step, checking a user's permission, recalling or deleting a business number's approval data, and
 * reading flow records or pending counts. Most actions report through a ResultMessage, while
 * queries return entities or counts directly.
 */
package com.talberel.approve.service;

import com.talberel.approve.bo.ApproveResultBO;
import com.talberel.approve.dto.ApprovalPremissionDTO;
import com.talberel.approve.dto.ApprovalProcessQueryDTO;
import com.talberel.approve.dto.ApproveRequestDTO;
import com.talberel.approve.entity.ApprovalProcessNodeFlow;
import com.talberel.wbs.http.ResultMessage;

import java.util.List;

public interface ApprovalProcessService {
    /**
     * 提交审批
     * @param requestDTO
     * @return
     */
    ResultMessage startApprovalProcess(ApproveRequestDTO requestDTO);

    /**
     * 审核
     *
     * @param approveResultBO
     * @return
     */
    ResultMessage approvalProcess(ApproveResultBO approveResultBO);

    ResultMessage checkApprovePremission(ApprovalPremissionDTO premissionDTO);

    /**
     * Keeps the "selecBy" spelling used by the DAO layer.
     */
    List<ApprovalProcessNodeFlow> selecByBusinessNo(String businessNo);

    ResultMessage recallApproveProcess(String businessNo);

    ResultMessage deleteApproveRelation(String businessNo);

    List<ApprovalProcessNodeFlow> selectByParam(ApprovalProcessQueryDTO queryDTO);

    int selectByNoApprovalCount(Integer userId);

    /**
     * Returns an int result rather than a ResultMessage, unlike the other state-changing
     * operations here.
     */
    int updateStatusByBusinessNoList(List<String> businessNoList, Integer status);
}
