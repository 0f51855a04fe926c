/*
 * Names the business document whose current approver is being checked.
 */
package com.talberel.approve.dto;

import lombok.Data;

@Data
public class ApprovalPremissionDTO {
    private String businessNo;
}
