/*
 * MyBatis mapper over the rule-to-users JSON rows; deleteByApprovalId takes a list, so one call
 * clears several rules.
 */
package com.talberel.base.mapper;

import com.talberel.approve.entity.ApprovalUserRelation;

import java.util.List;

public interface ApprovalUserRelationMapper {

    ApprovalUserRelation loadByApprovalId(Long approvalId);

    int deleteByApprovalId(List<Long> approvalIds);

    int update(ApprovalUserRelation relation);

    int insert(ApprovalUserRelation relation);
}
