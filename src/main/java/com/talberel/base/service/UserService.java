/*
 * Passes a parameter map to ApprovalUserMapper to look up the rules that given users start
 * approvals under.
 */
package com.talberel.base.service;

import com.talberel.base.mapper.ApprovalUserMapper;
import org.springframework.stereotype.Service;

import javax.annotation.Resource;
import java.util.List;
import java.util.Map;

@Service
public class UserService {
    @Resource
    private ApprovalUserMapper approvalUserMapper;

    /**
     * Key userIds: the rule ids those users start approvals under.
     */
    @SuppressWarnings("unchecked")
    public List<Integer> queryApprovalUserList(Map params) {
        // The raw map is passed unchecked, so its keys must be the ones the mapper reads.
        return approvalUserMapper.selectByCondition(params);
    }
}
