/*
 * Paging and sort input, defaulting to the first page of ten.
 */
package com.talberel.approve.dto;

import lombok.Data;

@Data
public class ApprovalQueryDTO {
    private Integer pageNum = 1;
    private Integer pageSize = 10;
    private String column;
    private String order;
}
