/*
 * Manages approval rules: creating, editing, deleting, listing, enabling and loading them. Create
 * and update run the same pipeline. It checks the caller's role and department, validates the
 * submitted nodes and users, and checks configured quotas. It then writes the rule row, rebuilds
 * the per-step node rows, binds start users to the rule and stores a JSON snapshot of the
 * submitted users. Update then realigns processes still being approved with the new nodes. Every
 * public method runs in one transaction that rolls back on any exception, so a failure in a late
 * step also undoes the earlier writes.
 */
package com.talberel.approve.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.talberel.approve.bo.BusinessResultBO;
import com.talberel.approve.dao.ApprovalProcessDao;
import com.talberel.approve.dao.ApprovalProcessNodeFlowDao;
import com.talberel.approve.dto.ApprovalDTO;
import com.talberel.approve.dto.ApprovalProcessQueryDTO;
import com.talberel.approve.dto.ApprovalQueryDTO;
import com.talberel.approve.dto.OneNodeOfRuleDTO;
import com.talberel.approve.dto.OneNodeOfRuleUserDTO;
import com.talberel.approve.entity.ApprovalNode;
import com.talberel.approve.entity.ApprovalProcess;
import com.talberel.approve.entity.ApprovalProcessNodeFlow;
import com.talberel.approve.entity.ApprovalRuleInfo;
import com.talberel.approve.entity.ApprovalUserRelation;
import com.talberel.approve.enumConstant.EnumApprovalStatus;
import com.talberel.approve.enumConstant.EnumApproveBusinessType;
import com.talberel.approve.mapper.ApprovalNodeMapper;
import com.talberel.approve.mapper.ApprovalRuleInfoMapper;
import com.talberel.approve.service.ApprovalRuleInfoService;
import com.talberel.base.SystemConfig;
import com.talberel.base.entity.User;
import com.talberel.base.mapper.ApprovalUserMapper;
import com.talberel.base.mapper.ApprovalUserRelationMapper;
import com.talberel.base.mapper.UserMapper;
import com.talberel.base.service.ApprovalCompleteService;
import com.talberel.base.service.I18NService;
import com.talberel.base.service.page.E3Selector;
import com.talberel.base.service.page.PageBaseService;
import com.talberel.base.util.UserSessionUtils;
import com.talberel.wbs.bean.MyPageInfo;
import com.talberel.wbs.exception.BusinessRuntimeException;
import com.talberel.wbs.exception.ValidatorException;
import com.talberel.wbs.utils.PinYin4jUtils;
import com.github.pagehelper.PageInfo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class ApprovalRuleInfoServiceImpl extends PageBaseService<ApprovalRuleInfoMapper> implements ApprovalRuleInfoService {
    private static final Logger log = LoggerFactory.getLogger(ApprovalRuleInfoServiceImpl.class);
    @Resource
    private I18NService i18NService;
    @Resource
    private ApprovalRuleInfoMapper approvalRuleInfoMapper;
    @Resource
    private ApprovalNodeMapper approvalNodeMapper;
    @Resource
    private ApprovalUserMapper approvalUserMapper;
    @Resource
    private UserSessionUtils userSessionUtils;
    @Resource
    private ApprovalUserRelationMapper approvalUserRelationMapper;
    @Resource
    private UserMapper userMapper;
    @Resource
    private SystemConfig systemConfig;
    @Autowired
    private ApprovalProcessNodeFlowDao processNodeFlowDao;
    @Autowired
    private ApprovalProcessDao approvalProcessDao;
    @Autowired
    private ApprovalCompleteService approvalCompleteService;

    /**
     * Limit on the approval nodes submitted in the DTO; createApprovalNode adds the start node on
     * top, so a rule can store up to 11 node rows.
     */
    private static final int MAX_NODE_SIZE = 10;
    /**
     * Placeholder inside the i18n quota messages that checkApprovalCount replaces with the
     * configured limit.
     */
    private static final String COUNT_KEY = "#{count}";

    @Override
    public ApprovalRuleInfo create(ApprovalDTO dto) {
        checkDepartmentCode(dto);
        paramsCheck(dto, false);
        checkApprovalCount(dto, false);
        ApprovalRuleInfo approvalRuleInfo = saveOrUpdateApprovalRuleInfo(dto, false);
        createApprovalNode(dto, approvalRuleInfo, false);
        bindUserApproval(dto, approvalRuleInfo.getId(), false);
        return approvalRuleInfo;
    }

    @Override
    public ApprovalRuleInfo update(ApprovalDTO dto) {
        checkDepartmentCode(dto);
        paramsCheck(dto, true);
        checkApprovalCount(dto, true);
        ApprovalRuleInfo approvalRuleInfo = saveOrUpdateApprovalRuleInfo(dto, true);
        List<ApprovalNode> nodeList = createApprovalNode(dto, approvalRuleInfo, true);
        bindUserApproval(dto, approvalRuleInfo.getId(), true);
        // 编辑后可能会导致审批中的流程节点审批人被删除
        List<ApprovalProcess> processList = approvalProcessDao.selectByRuleIDAndStatus(approvalRuleInfo.getId(), EnumApprovalStatus.APPROVING.getCode());
        if (CollectionUtils.isNotEmpty(processList)) {
            //nodeList 审批节点缓存
            Map<Integer, ApprovalNode> nodeStepMap = nodeList.stream().collect(Collectors.toMap(ApprovalNode::getNodeStep, approvalNode -> approvalNode));
            for (ApprovalProcess approvalProcess : processList) {
                List<String> deleteFlowIdList = Lists.newArrayList();
                ApprovalProcessQueryDTO processQueryDTO = ApprovalProcessQueryDTO.builder().processId(approvalProcess.getProcessId()).build();
                // Reads at most 1000 flows for this process in one page.
                processQueryDTO.setPageSize(1000);
                List<ApprovalProcessNodeFlow> processNodeFlowList = this.processNodeFlowDao.selectByParam(processQueryDTO);
                // Only the first flow in the returned order with status NO_APPROVE is touched,
                // treated as the step the process is currently waiting on; later unapproved flows
                // keep their old users.
                processNodeFlowList.stream().filter(nodeFlow -> EnumApprovalStatus.NO_APPROVE.getCode() == nodeFlow.getStatus())
                        .findFirst().ifPresent((nodeFlow) -> {
                            ApprovalNode approvalNode = nodeStepMap.get(nodeFlow.getNodeStep());
                            if (approvalNode != null) {
                                // A write happens only when the stored approver id string differs,
                                // ignoring case, from the edited node's ids; names are copied
                                // along with ids.
                                if (!nodeFlow.getNodeUserIds().equalsIgnoreCase(approvalNode.getNodeUserIds())) {
                                    nodeFlow.setNodeUserIds(approvalNode.getNodeUserIds());
                                    nodeFlow.setNodeUserNames(approvalNode.getNodeUserNames());
                                    //未审批流程更新审批人
                                    this.processNodeFlowDao.updateByPrimaryKey(nodeFlow);
                                }
                            } else {
                                this.processNodeFlowDao.deleteByPrimaryKey(nodeFlow.getFlowId());
                                deleteFlowIdList.add(nodeFlow.getFlowId());
                            }
                        });
                if (CollectionUtils.isNotEmpty(deleteFlowIdList)) {
                    //update审批中流程的状态为上一级
                    int size = CollectionUtils.size(processNodeFlowList);
                    // Picks the second-to-last flow of the list read before the deletion, which is
                    // the step just before the removed one. For example, 5 flows give skipCount 3,
                    // the fourth flow; 2 flows give skipCount 0, the first flow.
                    int skipCount = (size >= 2) ? size - 2 : size;
                    ApprovalProcessNodeFlow lastSecondNodeFlow = processNodeFlowList.stream().skip(skipCount).limit(1).findFirst().get();
                    // If the preceding step already passed, nothing is left to approve, so the
                    // business side is told the process passed.
                    if(EnumApprovalStatus.APPROVE_PASS.getCode() == lastSecondNodeFlow.getStatus()){
                        //审批中节点修改后,即流程到达最后一级节点时变成完成
                        BusinessResultBO businessResultBO = BusinessResultBO.builder().businessNo(approvalProcess.getBusinessNo())
                                .businessType(EnumApproveBusinessType.find(approvalProcess.getBusinessType()))
                                .approveStatus(EnumApprovalStatus.APPROVE_PASS.getCode())
                                .approveDesc(EnumApprovalStatus.APPROVE_PASS.getDesc()).build();
                        this.approvalCompleteService.callback(businessResultBO);
                    }
                    // The process takes that preceding flow's status, which is pass in the branch
                    // above and unchanged otherwise.
                    approvalProcess.setStatus(lastSecondNodeFlow.getStatus());
                    approvalProcessDao.updateByPrimaryKey(approvalProcess);
                }
            }
        }
        return approvalRuleInfo;
    }


    @Override
    public String delete(List<Long> ids) {
        if (ids.size() == 0) {
            log.error(" ids size is zero", ids);
            throw new BusinessRuntimeException(10002, i18NService.getMessage("validate.params.invalid"));
        }
        log.info("delete deleteApproveProcess with params : [{}]", ids);
        HashMap<String, Object> params = MapUtil.newHashMap();
        params.put("ids", ids);
        List<ApprovalRuleInfo> approvalRuleInfos = approvalRuleInfoMapper.selectByCondition(params);
        approvalUserMapper.deleteUserApprovalRuleId(ids);
        approvalUserRelationMapper.deleteByApprovalId(ids);
        approvalNodeMapper.deleteByApprovalIds(ids);
        approvalRuleInfoMapper.deleteByIds(ids);
        String approvalNames=approvalRuleInfos.stream()
                .map(ApprovalRuleInfo::getApprovalProcessName)
                .collect(Collectors.joining(","));
        return approvalNames;
    }

    @Override
    public ApprovalRuleInfo get(Long id) {
        ApprovalRuleInfo ruleInfo = approvalRuleInfoMapper.load(id);
        if (ruleInfo != null) {
            ApprovalUserRelation relation = approvalUserRelationMapper.loadByApprovalId(id);
            //反序列化数据
            String startUsers = relation.getStartUsers();
            // Only valid JSON arrays are decoded; any other stored value leaves startUsers unset
            // on the result.
            if (JSONUtil.isJsonArray(startUsers)) {
                JSONArray array = JSONUtil.parseArray(startUsers);
                List<OneNodeOfRuleUserDTO> startUserList = array.toList(OneNodeOfRuleUserDTO.class);
                ruleInfo.setStartUsers(startUserList);
            }
            String approvalNodes = relation.getApprovalNodes();
            // Same as above for the nodes: a non-array value leaves approvalNodes unset.
            if (JSONUtil.isJsonArray(approvalNodes)) {
                JSONArray array = JSONUtil.parseArray(approvalNodes);
                List<OneNodeOfRuleDTO> approvalUserList = array.toList(OneNodeOfRuleDTO.class);
                ruleInfo.setApprovalNodes(approvalUserList);
            }
            return ruleInfo;
        }
        log.error("no data :[{}]", id);
        throw new BusinessRuntimeException(10009, i18NService.getMessage("no.data"));
    }

    @Override
    public MyPageInfo<ApprovalRuleInfo> list(ApprovalQueryDTO queryDTO) {
        pageHelper(queryDTO.getPageNum(), queryDTO.getPageSize(), E3Selector.bulid(queryDTO.getColumn(), queryDTO.getOrder()));
        Map<String, Object> params = BeanUtil.beanToMap(queryDTO);
        User currUser = userSessionUtils.getCurrUser();
        // 超级管理员可全量查询
        if (!StrUtil.equalsIgnoreCase("system", currUser.getUserName())) {
            params.put("departmentCode", currUser.getDepartmentCode());
        }
        PageInfo<ApprovalRuleInfo> pageInfo = new PageInfo<>(approvalRuleInfoMapper.selectByCondition(params));
        return new MyPageInfo<>(pageInfo);
    }

    @Override
    public String setEnable(List<Integer> ids, int enableStatus) {
        if (ids.size() == 0) {
            log.error(" ids size is zero", ids);
            throw new BusinessRuntimeException(10002, i18NService.getMessage("validate.params.invalid"));
        }
        log.info(" set approval: [{}] status : [{}]", ids, enableStatus);
        Map<String, Object> params = new HashMap<>();
        params.put("ids", ids);
        List<ApprovalRuleInfo> ruleInfos = approvalRuleInfoMapper.selectByCondition(params);
        // The count uses the same ids parameter as the selectByCondition above; the status is not
        // yet in params, so it does not filter the count.
        Long ruleCount = approvalRuleInfoMapper.countByName(params);
        if (ids.size() != ruleCount) {
            log.error(" approval rule is not exist,id :[{}], num:[{}]", ids, ruleCount);
            throw new BusinessRuntimeException(700013, i18NService.getMessage("approval.name.no.exist"));
        }
        // Added only now so the status value cannot influence the two lookups above.
        params.put("enableStatus", enableStatus);
        approvalRuleInfoMapper.updateStatus(params);
        String approvalNames=ruleInfos.stream()
                .map(ApprovalRuleInfo::getApprovalProcessName)
                .collect(Collectors.joining(","));
        return approvalNames;
    }

    /**
     * Validation runs in this order, each check failing fast: on update the rule must exist; there
     * must be 1 to MAX_NODE_SIZE nodes; each node may have at most 3 users; no user may repeat
     * across nodes; no user may be both starter and approver; the name must be unique within the
     * department; start users must not be bound to another rule; and every referenced user must
     * exist.
     */
    private void paramsCheck(ApprovalDTO dto, boolean isUpdate) {
        if (isUpdate) {
            ApprovalRuleInfo load = approvalRuleInfoMapper.load(dto.getId());
            if (load == null) {
                log.error(" update info is error ,ApprovalRuleInfo is not exist ; [{}] ", dto.getId());
                throw new ValidatorException(10002, i18NService.getMessage("validate.params.invalid"));
            }
        }
        //1.发起人2.审批节点用户3.所有审批用户Id
        List<OneNodeOfRuleUserDTO> originatorUsers = dto.getStartUsers();
        // Start user ids are de-duplicated, so a starter listed twice is checked once.
        List<Integer> userIds = originatorUsers.stream().map(user -> user.getId()).distinct().collect(Collectors.toList());
        List<OneNodeOfRuleDTO> approvalNodes = dto.getApprovalNodes();
        if (approvalNodes == null || approvalNodes.size() == 0) {
            log.error("approvalNodes error,node must be at least one approval user exists");
            throw new BusinessRuntimeException(700012, i18NService.getMessage("approval.has.least.user"));
        }
        if (approvalNodes.size() > MAX_NODE_SIZE) {
            log.error("approvalNodes error,node size must bigger than 0 and less than 11");
            throw new BusinessRuntimeException(400004, i18NService.getMessage("approve.node.amount.error"));
        }
        List<List<OneNodeOfRuleUserDTO>> collect = approvalNodes.stream().
                map(node -> node.getApprovalUsers()).filter(users -> users.size() > 3).collect(Collectors.toList());
        if (collect.size() > 0) {
            log.error(" approvalUsers of node mast less than 4 ");
            throw new BusinessRuntimeException(400003, i18NService.getMessage("approve.node.users.amount.error"));
        }
        List<OneNodeOfRuleUserDTO> approvalUsers = new ArrayList<>();
        approvalNodes.forEach(node -> approvalUsers.addAll(node.getApprovalUsers()));
        // 节点用户重复
        Set<OneNodeOfRuleUserDTO> set = new HashSet<>(approvalUsers);
        if (set.size() < approvalUsers.size()) {
            log.error(" approvalUser is error");
            throw new BusinessRuntimeException(400001, i18NService.getMessage("approve.node.users.error"));
        }
        List<Integer> approvalUserIds = approvalUsers.stream().map(user -> user.getId()).collect(Collectors.toList());
        ArrayList<Integer> tempApprovalUserIds = new ArrayList<>(approvalUserIds);
        // After retainAll only ids present in both lists remain, i.e. users that are both starter
        // and approver.
        tempApprovalUserIds.retainAll(userIds);
        if (tempApprovalUserIds.size() > 0) {
            log.error(" startUserIds  or  approvalUserIds be mixed :  [{}] ", tempApprovalUserIds);
            throw new BusinessRuntimeException(400002, i18NService.getMessage("approval.user.mixed.error"));
        }
        // 流程名称不能存在
        Map<String, Object> params = new HashMap<>();
        params.put("approvalProcessName", dto.getApprovalProcessName());
        params.put("departmentCode", dto.getDepartmentCode());
        // On update the rule's own row is excluded, so keeping the current name is not counted as
        // a clash.
        if (isUpdate) {
            params.put("notId", dto.getId());
        }
        Long countByName = approvalRuleInfoMapper.countByName(params);
        if (countByName > 0) {
            log.error(" approvalProcessName : [{}] is exist error  ", dto.getApprovalProcessName());
            throw new BusinessRuntimeException(400004, i18NService.getMessage("approval.name.exist.error"));
        }
        //  用户是否存在在另一个审批中
        params.clear();
        params.put("userIds", userIds);
        // On update the rule's id is passed with the start user ids, so the query can tell
        // bindings to this rule apart from bindings to other rules.
        if (isUpdate) {
            params.put("approvalId", dto.getId());
        }
        List<Integer> ruleIds = approvalUserMapper.selectByCondition(params);
        if (ruleIds.size() > 0) {
            log.error(" startUser is in an ApprovalRuleId");
            throw new BusinessRuntimeException(400002, i18NService.getMessage("approve.start.users.error"));
        }
        // 用户是否存在
        List<Integer> allUserIds = new ArrayList<>();
        allUserIds.addAll(userIds);
        allUserIds.addAll(approvalUserIds);
        Long count = approvalUserMapper.countUserByIds(allUserIds);
        // The combined list holds de-duplicated starters followed by approvers. For example, 2
        // starters and 3 approvers give 5 ids; a count of 4 means one id has no user and the
        // request fails.
        if (count < allUserIds.size()) {
            log.error(" startUser or approvalUser is not exist ");
            throw new BusinessRuntimeException(10004, i18NService.getMessage("user.not.exist"));
        }
    }

    /**
     * Flattens the DTO into the rule row. Start users become "1,2" with names "A,B". Approvers are
     * comma-joined inside a node and nodes are joined with ">", so nodes [[3,4],[5]] give "3,4>5".
     */
    public ApprovalRuleInfo saveOrUpdateApprovalRuleInfo(ApprovalDTO dto, boolean isUpdate) {
        log.info(" save or update ApprovalRuleInfo with params : [{}]", dto);
        ApprovalRuleInfo approvalRuleInfo = new ApprovalRuleInfo();
        BeanUtil.copyProperties(dto, approvalRuleInfo);
        List<OneNodeOfRuleUserDTO> startUsers = dto.getStartUsers();
        StringBuffer userIdBuffer = new StringBuffer();
        StringBuffer userNameBuffer = new StringBuffer();
        startUsers.stream().forEach(user -> {
            userIdBuffer.append(user.getId() + ",");
            userNameBuffer.append(user.getName() + ",");
        });
        // The trailing comma left by the loop is cut off by taking all but the last character.
        approvalRuleInfo.setStartUserIds(userIdBuffer.substring(0, userIdBuffer.length() - 1));
        approvalRuleInfo.setStartUserNames(userNameBuffer.substring(0, userNameBuffer.length() - 1));
        // Both buffers are emptied so they can be reused for the approver strings.
        userIdBuffer.delete(0, userIdBuffer.length());
        userNameBuffer.delete(0, userNameBuffer.length());

        List<OneNodeOfRuleDTO> approvalNodes = dto.getApprovalNodes();
        // The node count includes the start step, so 2 approval nodes store a length of 3.
        approvalRuleInfo.setApprovalNodeLength(approvalNodes.size() + 1);
        approvalNodes.stream().forEach(node -> {
            node.getApprovalUsers().stream().forEach(user -> {
                userIdBuffer.append(user.getId() + ",");
                userNameBuffer.append(user.getName() + ",");
            });
            // Replaces the node's trailing comma with ">"; the last ">" is cut off by the
            // substring below.
            userIdBuffer.deleteCharAt(userIdBuffer.length() - 1);
            userNameBuffer.deleteCharAt(userNameBuffer.length() - 1);
            userIdBuffer.append(">");
            userNameBuffer.append(">");
        });
        approvalRuleInfo.setApprovalUserIds(userIdBuffer.substring(0, userIdBuffer.length() - 1));
        approvalRuleInfo.setApprovalUserNames(userNameBuffer.substring(0, userNameBuffer.length() - 1));
        // A missing enable status defaults to 1.
        approvalRuleInfo.setEnableStatus(dto.getEnableStatus() != null ? dto.getEnableStatus() : 1);
        // Stores the upper-cased pinyin initials of the process name.
        approvalRuleInfo.setPinyinCapital(PinYin4jUtils.getHeadByString(dto.getApprovalProcessName(), true).toUpperCase());
        // On update only the update date is set here. Creator fields and departmentCode are filled
        // only on insert, from the session user and the DTO.
        if (isUpdate) {
            approvalRuleInfo.setUpdateDate(new Date());
            approvalRuleInfoMapper.update(approvalRuleInfo);
        } else {
            User currUser = userSessionUtils.getCurrUser();
            approvalRuleInfo.setCreateDate(new Date());
            approvalRuleInfo.setCreateUserId(currUser.getUserId());
            approvalRuleInfo.setCreateUserName(currUser.getUserName());
            approvalRuleInfo.setDepartmentCode(dto.getDepartmentCode());
            approvalRuleInfoMapper.insert(approvalRuleInfo);
        }
        return approvalRuleInfo;
    }

    /**
     * Builds one row per step, with a synthetic start node prepended. For 2 approval nodes this
     * makes 3 rows: step 1 holds the start users and the first node's users as next, step 2 holds
     * the next node's users, and step 3 is marked finished. The returned list is used by update to
     * match steps.
     */
    public List<ApprovalNode> createApprovalNode(ApprovalDTO dto, ApprovalRuleInfo approvalRuleInfo, boolean isUpdate) {
        log.info("createApprovalNode start ");
        List<ApprovalNode> nodes = new ArrayList<>();
        // Copies the list so prepending the start node does not change the DTO, which later steps
        // still read.
        List<OneNodeOfRuleDTO> approvalNodes = dto.getApprovalNodes().stream().collect(Collectors.toList());
        OneNodeOfRuleDTO start = new OneNodeOfRuleDTO();
        approvalNodes.add(0, start);
        for (int i = 0; i < approvalNodes.size(); i++) {
            ApprovalNode approvalNode = new ApprovalNode();
            OneNodeOfRuleDTO node = approvalNodes.get(i);
            approvalNode.setApprovalRuleId(approvalRuleInfo.getId());
            approvalNode.setNodeStep(i + 1);
            approvalNode.setStatus(1);
            if (i == 0) {
                // The start node has no users of its own; its users come from the start user
                // strings that saveOrUpdateApprovalRuleInfo already set.
                approvalNode.setNodeUserIds(approvalRuleInfo.getStartUserIds());
                approvalNode.setNodeUserNames(approvalRuleInfo.getStartUserNames());
            } else {
                String userIds = node.getApprovalUsers().stream().map(user -> String.valueOf(user.getId())).collect(Collectors.joining(","));
                String userNames = node.getApprovalUsers().stream().map(user -> user.getName()).collect(Collectors.joining(","));
                approvalNode.setNodeUserIds(userIds);
                approvalNode.setNodeUserNames(userNames);
            }
            if (i != approvalNodes.size() - 1) {
                approvalNode.setIsFinish("0");
                // The next node index is always at least 1, so the empty start node's user list is
                // never read.
                OneNodeOfRuleDTO nextNode = approvalNodes.get(i + 1);
                String nextUserIds = nextNode.getApprovalUsers().stream().map(user -> String.valueOf(user.getId())).collect(Collectors.joining(","));
                String nextUserNames = nextNode.getApprovalUsers().stream().map(user -> user.getName()).collect(Collectors.joining(","));
                approvalNode.setNextUserIds(nextUserIds);
                approvalNode.setNextUserNames(nextUserNames);
            } else {
                approvalNode.setIsFinish("1");
            }
            nodes.add(approvalNode);
        }
        // Old node rows are deleted only after the new ones are fully built, then each new row is
        // inserted.
        if (isUpdate) {
            approvalNodeMapper.deleteByApprovalIds(Arrays.asList(approvalRuleInfo.getId()));
        }
        nodes.forEach(node1 -> approvalNodeMapper.insert(node1));
        return nodes;
    }

    /**
     * Marks the start users as bound to this rule, and writes the relation row with approver ids
     * comma-joined plus the JSON snapshot that get parses back. On update the old start-user
     * bindings are cleared first, so users removed from the rule lose their binding.
     */
    public void bindUserApproval(ApprovalDTO approvalDTO, Long approvalId, boolean isUpdate) {
        if (isUpdate) {
            approvalUserMapper.deleteUserApprovalRuleId(Arrays.asList(approvalId));
        }
        //绑定审批发起人和ruleId
        Map<String, Object> params = new HashMap<>(2);
        List<Integer> userIds = approvalDTO.getStartUsers().stream().map(user -> user.getId()).collect(Collectors.toList());
        params.put("userIds", userIds);
        params.put("approvalId", approvalId);
        // Binds the start user ids in the list to this rule id; approvers are recorded only in the
        // relation row.
        approvalUserMapper.setUserApprovalRuleId(params);
        List<OneNodeOfRuleUserDTO> approvalUsers = new ArrayList<>();
        List<OneNodeOfRuleDTO> approvalNodes = approvalDTO.getApprovalNodes();
        approvalNodes.forEach(node -> approvalUsers.addAll(node.getApprovalUsers()));
        String approvalUserIds = approvalUsers.stream().map(user -> String.valueOf(user.getId())).collect(Collectors.joining(","));
        log.info("insert ApprovalUserRelation to db ,approvalUserIds : [{}],approvalId : [{}]", approvalUserIds, approvalId);
        // 新增或者更新
        if (isUpdate) {
            // Update reuses the existing relation row loaded by rule id and overwrites its ids and
            // JSON fields; create inserts a new row.
            ApprovalUserRelation relation = approvalUserRelationMapper.loadByApprovalId(approvalId);
            relation.setUserIds(approvalUserIds);
            String approvalNodesStr = JSONUtil.toJsonStr(approvalDTO.getApprovalNodes());
            String startUsersStr = JSONUtil.toJsonStr(approvalDTO.getStartUsers());
            relation.setStartUsers(startUsersStr);
            relation.setApprovalNodes(approvalNodesStr);
            approvalUserRelationMapper.update(relation);
        } else {
            ApprovalUserRelation relation = new ApprovalUserRelation();
            relation.setApprovalId(approvalId);
            relation.setUserIds(approvalUserIds);
            String approvalNodesStr = JSONUtil.toJsonStr(approvalDTO.getApprovalNodes());
            String startUsersStr = JSONUtil.toJsonStr(approvalDTO.getStartUsers());
            relation.setStartUsers(startUsersStr);
            relation.setApprovalNodes(approvalNodesStr);
            approvalUserRelationMapper.insert(relation);
        }
    }

    /**
     * Dispatches on the caller's role type. Type 1 is refused. Type 2 is forced to its own
     * department, ignoring any code it sent. Type 3 must supply a non-empty code of at most 6
     * characters. Every other type is refused.
     */
    private void checkDepartmentCode(ApprovalDTO approvalDTO) {
        User currUser = userSessionUtils.getCurrUser();
        switch (currUser.getRoleType()) {
            case 1:
                log.error("GENERAL_USER has no right to create approvalRule");
                throw new BusinessRuntimeException(10006, i18NService.getMessage("validate.not.permission"));
            case 2:
                approvalDTO.setDepartmentCode(currUser.getDepartmentCode());
                break;
            case 3:
                if (StrUtil.isEmpty(approvalDTO.getDepartmentCode())) {
                    log.error(" system approvalRule role must have departmentCode");
                    throw new BusinessRuntimeException(10002, i18NService.getMessage("validate.params.invalid"));
                } else {
                    if (approvalDTO.getDepartmentCode().length() > 6) {
                        log.error(" system approvalRule role must have departmentCode and is first level");
                        throw new BusinessRuntimeException(10002, i18NService.getMessage("validate.params.invalid"));
                    }
                }
                break;
            default:
                log.error("roleType error");
                throw new BusinessRuntimeException(10006, i18NService.getMessage("validate.not.permission"));
        }
    }

    /**
     * Quota checks against system configuration. The total-rule limit applies only on create,
     * since an edit does not add a rule. For example, a limit of 50 with 50 existing rules rejects
     * the request, and the message shows 50.
     */
    private void checkApprovalCount(ApprovalDTO approvalDTO, boolean isUpdate) {
        // 配置数量限制判断(审批总数)
        if (!isUpdate) {
            Long count = approvalRuleInfoMapper.countAllApproval();
            Long approvalTotalCount = systemConfig.getApprovalTotalCount();
            if (count >= approvalTotalCount) {
                log.error(" departmentNodeCount count :[{}] must <=  :[{}]", count, approvalTotalCount);
                throw new BusinessRuntimeException(700005, i18NService.getMessage("approval.total.count.error").replace(COUNT_KEY, String.valueOf(approvalTotalCount)));
            }
        }
        // 配置数量限制判断(审批发起人)
        int size = approvalDTO.getStartUsers().size();
        Long startUserCount = systemConfig.getApprovalStartUserCount();
        if (size > startUserCount) {
            log.error(" startUserCount count :[{}] must <=  :[{}]", size, startUserCount);
            throw new BusinessRuntimeException(700006, i18NService.getMessage("approval.start.user.count.error").replace(COUNT_KEY, String.valueOf(startUserCount)));
        }
    }
}
