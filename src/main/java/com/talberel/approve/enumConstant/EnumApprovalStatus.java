/*
 * Status codes shared by processes and flow rows, each with a Chinese label and a message key that
 * I18NService resolves.
 */
package com.talberel.approve.enumConstant;

/**
 * 审批状态，用于流程和节点流程
 */
public enum EnumApprovalStatus {
    CREATE(0, "发起", "approve.status.create"),
    /**
     * A flow row that is waiting on its approvers carries this code, and the pending counts count
     * these rows.
     */
    NO_APPROVE(1, "待审批", "approve.status.no.approve"),
    APPROVING(2, "审批中", "approve.status.approving"),
    APPROVE_PASS(3, "审批通过", "approve.status.pass"),
    REJECT(4, "驳回", "approve.status.reject"),
    RECALL(5, "撤回", "approve.status.recall");

    private final int code;
    private final String desc;
    private final String i18Key;

    EnumApprovalStatus(int code, String desc, String i18Key) {
        this.code = code;
        this.desc = desc;
        this.i18Key = i18Key;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getI18Key() {
        return i18Key;
    }
}
