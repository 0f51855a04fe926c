/*
 * Submission request: which business document, of which type, and the submitting user's id and
 * name.
 */
package com.talberel.approve.dto;

import com.talberel.approve.enumConstant.EnumApproveBusinessType;
import lombok.Data;

@Data
public class ApproveRequestDTO {
    private String businessNo;
    private EnumApproveBusinessType businessType;
    private Integer userId;
    private String userName;
}
