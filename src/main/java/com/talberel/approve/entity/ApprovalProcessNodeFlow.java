/*
 * One row per step of a process run, naming the step's eligible users in nodeUserIds and, once
 * decided or recalled, the acting user and their note; status takes EnumApprovalStatus codes.
 */
package com.talberel.approve.entity;

import lombok.Data;

import java.util.Date;

/**
 * 审批节点流程
 */
@Data
public class ApprovalProcessNodeFlow {
    private String flowId;
    private String processId;
    private Long nodeId;
    private Long ruleId;
    private Integer nodeStep;
    private String businessNo;
    private Integer businessType;
    private String businessDesc;
    private String nodeUserIds;
    private String nodeUserNames;
    private Long userId;
    private String userName;
    private String approveDesc;
    private Integer status;
    /**
     * Set by the database on insert.
     */
    private Date createTime;
}
