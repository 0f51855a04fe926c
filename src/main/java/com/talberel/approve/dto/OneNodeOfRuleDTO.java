/*
 * One approval step of a rule, listing who may approve it.
 */
package com.talberel.approve.dto;

import lombok.Data;

import java.util.List;

@Data
public class OneNodeOfRuleDTO {
    private List<OneNodeOfRuleUserDTO> approvalUsers;
}
