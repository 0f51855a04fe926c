/*
 * Carries a finished approval's outcome back to the business side: the document, its business type
 * and the final status code.
 */
package com.talberel.approve.bo;

import com.talberel.approve.enumConstant.EnumApproveBusinessType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 审批最终结果，回调业务端
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BusinessResultBO {
    private String businessNo;
    private EnumApproveBusinessType businessType;
    private Integer approveStatus;
    private String approveDesc;
}
