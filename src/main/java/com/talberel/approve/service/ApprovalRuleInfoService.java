/*
 * Declares the service for approval rule definitions: create and update from an ApprovalDTO, bulk
 * delete, enable toggling, get by id, and paged listing returned as MyPageInfo.
 */
package com.talberel.approve.service;

import com.talberel.approve.dto.ApprovalDTO;
import com.talberel.approve.dto.ApprovalQueryDTO;
import com.talberel.approve.entity.ApprovalRuleInfo;
import com.talberel.wbs.bean.MyPageInfo;

import java.util.List;

public interface ApprovalRuleInfoService {

    ApprovalRuleInfo create(ApprovalDTO approvalDTO);

    ApprovalRuleInfo update(ApprovalDTO approvalDTO);

    String delete(List<Long> ids);

    ApprovalRuleInfo get(Long id);

    MyPageInfo<ApprovalRuleInfo> list(ApprovalQueryDTO approvalQueryDTO);

    /**
     * Applies the single enable value to all the ids given; note the ids are Integer here, while
     * delete takes Long.
     */
    String setEnable(List<Integer> ids, int enable);
}
