/*
 * An approval rule as stored, with its users flattened into id and name strings plus a node count,
 * alongside the list forms used for input and output.
 */
package com.talberel.approve.entity;

import com.talberel.approve.dto.OneNodeOfRuleDTO;
import com.talberel.approve.dto.OneNodeOfRuleUserDTO;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * 审批规则
 */
@Data
public class ApprovalRuleInfo {
    private Long id;
    private String approvalProcessName;
    private Integer approvalType;
    private String departmentCode;
    private Integer enableStatus;
    private String startUserIds;
    private String startUserNames;
    private String approvalUserIds;
    private String approvalUserNames;
    private Integer approvalNodeLength;
    private String pinyinCapital;
    private Date createDate;
    private Integer createUserId;
    private String createUserName;
    private Date updateDate;
    /**
     * Not stored: read back from ApprovalUserRelation by get.
     */
    private List<OneNodeOfRuleUserDTO> startUsers;
    /**
     * Approvers per step, in order; the first entry becomes step 2, because step 1 is taken by the
     * start users.
     */
    private List<OneNodeOfRuleDTO> approvalNodes;
}
