package com.talberel.base.mapper;

import java.util.List;
import java.util.Map;

/**
 * The user table's binding of start users to the rule they start approvals under (approval_id).
 */
public interface ApprovalUserMapper {

    /**
     * Keys userIds and, when given, approvalId: the rule ids those users start approvals under,
     * other than approvalId.
     */
    List<Integer> selectByCondition(Map<String, Object> params);

    Long countUserByIds(List<Integer> userIds);

    int deleteUserApprovalRuleId(List<Long> approvalIds);

    /**
     * Keys userIds and approvalId.
     */
    int setUserApprovalRuleId(Map<String, Object> params);
}
