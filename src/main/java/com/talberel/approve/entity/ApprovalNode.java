/*
 * Stored step of an approval rule, with its step number, status, the ids and names of its users
 * and of its next users.
 */
package com.talberel.approve.entity;

import lombok.Data;

/**
 * 审批规则节点，第1步为发起人
 */
@Data
public class ApprovalNode {
    private Long id;
    private Long approvalRuleId;
    private Integer nodeStep;
    private Integer status;
    private String nodeUserIds;
    private String nodeUserNames;
    private String nextUserIds;
    private String nextUserNames;
    /**
     * "1" on the last node, "0" before it.
     */
    private String isFinish;
}
