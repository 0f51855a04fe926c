package com.talberel.approve.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * equals/hashCode over id and name: a repeated approver is found through a HashSet.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OneNodeOfRuleUserDTO {
    private Integer id;
    private String name;
}
