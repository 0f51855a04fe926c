/*
 * Implements ApprovalProcessDao by handing each call unchanged to an injected
 * ApprovalProcessMapper. No argument is checked, converted or defaulted on the way, so the
 * mapper's SQL alone decides results and row counts. As a @Repository, Spring creates the bean and
 * wires the mapper into it before any method runs.
 */
package com.talberel.approve.dao.impl;

import com.talberel.approve.dao.ApprovalProcessDao;
import com.talberel.approve.entity.ApprovalProcess;
import com.talberel.approve.mapper.ApprovalProcessMapper;
import com.talberel.base.service.page.PageBaseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ApprovalProcessDaoImpl extends PageBaseService<ApprovalProcessMapper> implements ApprovalProcessDao {
    /**
     * Filled in by Spring field injection, so a plain `new ApprovalProcessDaoImpl()` outside the
     * container would have a null mapper and every method would throw NullPointerException. Every
     * method in this class calls through this field.
     */
    @Autowired
    private ApprovalProcessMapper processMapper;

    @Override
    public int insert(ApprovalProcess approvalProcess) {
        return processMapper.insert(approvalProcess);
    }

    @Override
    public int insertBySelective(ApprovalProcess approvalProcess) {
        return processMapper.insertBySelective(approvalProcess);
    }

    @Override
    public int deleteByPrimaryKey(String processId) {
        return processMapper.deleteByPrimaryKey(processId);
    }

    @Override
    public int deleteByBusinessNo(String businessNo) {
        return processMapper.deleteByBusinessNo(businessNo);
    }

    @Override
    public int updateByPrimaryKey(ApprovalProcess approvalProcess) {
        return processMapper.updateByPrimaryKey(approvalProcess);
    }

    /**
     * The list and status are passed on positionally; the mapper binds them under the names "list"
     * and "status" for its statement.
     */
    @Override
    public int updateStatusByBusinessNoList(List<String> businessNoList, Integer status) {
        return processMapper.updateStatusByBusinessNoList(businessNoList, status);
    }

    @Override
    public ApprovalProcess selectByPrimaryKey(String processId) {
        return processMapper.selectByPrimaryKey(processId);
    }

    @Override
    public List<ApprovalProcess> selectByPrimaryKeyList(List<String> processIds) {
        // The mapper exposes this list to its statement under the name "processIdList".
        return processMapper.selectByPrimaryKeyList(processIds);
    }

    @Override
    public List<ApprovalProcess> selectByBusinessNo(String businessNo) {
        return processMapper.selectByBusinessNo(businessNo);
    }

    @Override
    public List<ApprovalProcess> selectByRuleIDAndStatus(Long ruleId, Integer status) {
        return processMapper.selectByRuleIDAndStatus(ruleId, status);
    }
}
