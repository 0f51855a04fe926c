/*
 * One row per rule, keyed by approvalId and loaded back whole by loadByApprovalId.
 */
package com.talberel.approve.entity;

import lombok.Data;

/**
 * 审批规则与其用户的关系，发起人和审批节点以JSON保存
 */
@Data
public class ApprovalUserRelation {
    private Long approvalId;
    private String userIds;
    private String startUsers;
    private String approvalNodes;
}
