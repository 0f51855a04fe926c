/*
 * Holds one user id with its count, as a query result row.
 */
package com.talberel.base.entity;

import lombok.Data;

/**
 * 用户待审批数量
 */
@Data
public class ApprovalCountInfo {
    private Integer userId;
    private Integer count;
}
