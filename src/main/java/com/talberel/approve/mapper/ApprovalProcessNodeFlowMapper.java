/*
 * Declares the MyBatis mapper for approval node flow rows. ApprovalProcessNodeFlowDaoImpl calls
 * it, and the DAO routes several lookups through the generic selectByParam statement. Names given
 * in @Param are the ones the SQL must reference.
 */
package com.talberel.approve.mapper;

import com.talberel.approve.dto.ApprovalProcessQueryDTO;
import com.talberel.approve.entity.ApprovalProcessNodeFlow;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ApprovalProcessNodeFlowMapper {
    int insert(ApprovalProcessNodeFlow approvalProcessNodeFlow);

    int insertBatch(@Param("processFlowList")List<ApprovalProcessNodeFlow> processFlowList);

    int insertBySelective(ApprovalProcessNodeFlow approvalProcessNodeFlow);

    int deleteByPrimaryKey(String flowId);

    int deleteByBusinessNo(String businessNo);

    int updateByPrimaryKey(ApprovalProcessNodeFlow approvalProcessNodeFlow);

    ApprovalProcessNodeFlow selectByPrimaryKey(String flowId);

    /**
     * General query driven by the fields of the DTO. The DAO reuses it for both business-number
     * and process-id lookups.
     */
    List<ApprovalProcessNodeFlow> selectByParam(ApprovalProcessQueryDTO processQueryDTO);

    /**
     * Takes the status code explicitly; the DAO always passes the NO_APPROVE code for it.
     */
    int selectByNoApprovalCount(@Param("code") Integer code, @Param("userId") Integer userId);

    List<ApprovalProcessNodeFlow> selectByProcessUserId(@Param("processId") String processId, @Param("userId") Integer userId);

    List<ApprovalProcessNodeFlow> selectByRuleIdStatus(@Param("ruleId")Long ruleId, @Param("status")Integer status);

    List<ApprovalProcessNodeFlow> selectByProcessIdList(@Param("processIdList") List<String> processIdList);
}
