/*
 * Declares the MyBatis-style statements for approval nodes: single-row writes, bulk delete by
 * approval ids, load by id, and listing by rule.
 */
package com.talberel.approve.mapper;

import com.talberel.approve.entity.ApprovalNode;

import java.util.List;

public interface ApprovalNodeMapper {

	int insert(ApprovalNode approvalNode);

	int delete(Long id);

	int deleteByApprovalIds(List<Long> ids);

	int update(ApprovalNode approvalNode);

	ApprovalNode load(Long id);

	List<ApprovalNode> selectByRuleId(Long approvalId);
}
