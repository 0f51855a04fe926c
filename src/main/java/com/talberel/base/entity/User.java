package com.talberel.base.entity;

import lombok.Data;

/**
 * 当前用户，Shiro的principal
 */
@Data
public class User {
    private Integer userId;
    private String userName;
    /**
     * 1 general user, 2 department admin, 3 system admin
     */
    private Integer roleType;
    private String departmentCode;
}
