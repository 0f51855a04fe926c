package com.talberel.approve.bo;

import lombok.Data;

/**
 * 审核结果：approveStatus is EnumApprovalStatus APPROVE_PASS or REJECT.
 */
@Data
public class ApproveResultBO {
    private String businessNo;
    private Integer approveStatus;
    private String approveDesc;
}
