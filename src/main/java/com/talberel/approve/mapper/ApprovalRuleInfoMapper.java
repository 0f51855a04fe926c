/*
 * Declares the mapper for approval rule definitions. Filtered listing, name counting and status
 * changes take their arguments as a key-value map rather than typed parameters.
 */
package com.talberel.approve.mapper;

import com.talberel.approve.entity.ApprovalRuleInfo;

import java.util.List;
import java.util.Map;

public interface ApprovalRuleInfoMapper {

    int insert(ApprovalRuleInfo approvalRuleInfo);

    int delete(Long id);

    int deleteByIds(List<Long> idList);

    int update(ApprovalRuleInfo approvalRuleInfo);

    ApprovalRuleInfo load(Long id);

    List<ApprovalRuleInfo> selectByCondition(Map<String, Object> params);

    /**
     * Counts rules matching the entries of the params map and returns a Long.
     */
    Long countByName(Map<String, Object> params);

    Integer updateStatus(Map<String, Object> params);

    Long countAllApproval();
}
