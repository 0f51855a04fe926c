/*
 * Declares the persistence operations for approval process instances, addressed by process id,
 * business number, or rule id with status. Integer results from insert, update and delete report
 * the affected row count from the backing mapper.
 */
package com.talberel.approve.dao;

import com.talberel.approve.entity.ApprovalProcess;

import java.util.List;

/**
 * 审批流程实例dao类
 */
public interface ApprovalProcessDao {
    int insert(ApprovalProcess approvalProcess);

    int insertBySelective(ApprovalProcess approvalProcess);

    int deleteByPrimaryKey(String processId);

    int deleteByBusinessNo(String businessNo);

    int updateByPrimaryKey(ApprovalProcess approvalProcess);

    /**
     * Sets one status value on every process whose business number is in the list, in one call
     * rather than one per business number.
     */
    int updateStatusByBusinessNoList(List<String> businessNoList, Integer status);

    ApprovalProcess selectByPrimaryKey(String processId);

    List<ApprovalProcess> selectByPrimaryKeyList(List<String> processIds);

    List<ApprovalProcess> selectByBusinessNo(String businessNo);

    List<ApprovalProcess> selectByRuleIDAndStatus(Long ruleId, Integer status);
}
