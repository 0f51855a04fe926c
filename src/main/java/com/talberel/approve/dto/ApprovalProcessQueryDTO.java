package com.talberel.approve.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Flow row query: each field filters or limits only when set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApprovalProcessQueryDTO {
    private String businessNo;
    private String processId;
    private Integer pageSize;
}
