/*
 * Declares the MyBatis mapper for approval process rows. Methods with more than one argument, or
 * with a collection argument, carry @Param names that their SQL statements must use.
 */
package com.talberel.approve.mapper;

import com.talberel.approve.entity.ApprovalProcess;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ApprovalProcessMapper {
    int insert(ApprovalProcess approvalProcess);

    int insertBySelective(ApprovalProcess approvalProcess);

    int deleteByPrimaryKey(String processId);

    int deleteByBusinessNo(String businessNo);

    int updateByPrimaryKey(ApprovalProcess approvalProcess);

    /**
     * Within the statement, the business-number list is bound as "list" and the new status as
     * "status".
     */
    int updateStatusByBusinessNoList(@Param("list")List<String> businessNoList, @Param("status") Integer status);

    ApprovalProcess selectByPrimaryKey(String processId);

    List<ApprovalProcess> selectByPrimaryKeyList(@Param("processIdList")List<String> processIds);

    List<ApprovalProcess> selectByBusinessNo(@Param("businessNo")String businessNo);

    List<ApprovalProcess> selectByRuleIDAndStatus(@Param("ruleId")Long ruleId, @Param("status")Integer status);
}
