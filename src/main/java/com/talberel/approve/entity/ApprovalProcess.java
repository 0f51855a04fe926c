/*
 * One approval run for a business document under a rule; its status takes EnumApprovalStatus
 * codes, such as 2 while approving and 3 once passed.
 */
package com.talberel.approve.entity;

import lombok.Data;

import java.util.Date;

/**
 * 审批流程实例
 */
@Data
public class ApprovalProcess {
    private String processId;
    private Integer ruleId;
    private String businessNo;
    private Integer businessType;
    private String businessDesc;
    private Integer status;
    private Long createUserId;
    private String createUserName;
    /**
     * Set by the database on insert.
     */
    private Date createTime;
}
