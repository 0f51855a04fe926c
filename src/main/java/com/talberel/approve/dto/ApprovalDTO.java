/*
 * Rule input as edited: the start users plus an ordered list of approval nodes, each with its own
 * approvers.
 */
package com.talberel.approve.dto;

import lombok.Data;

import java.util.List;

@Data
public class ApprovalDTO {
    private Long id;
    private String approvalProcessName;
    private Integer approvalType;
    private String departmentCode;
    private Integer enableStatus;
    private List<OneNodeOfRuleUserDTO> startUsers;
    private List<OneNodeOfRuleDTO> approvalNodes;
}
