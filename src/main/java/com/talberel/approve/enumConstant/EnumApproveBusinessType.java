/*
 * Business types that can be sent for approval; a code matches a rule's approvalType and a
 * process's businessType.
 */
package com.talberel.approve.enumConstant;

/**
 * 送审的业务类型
 */
public enum EnumApproveBusinessType {
    PURCHASE_ORDER(1, "采购单"),
    EXPENSE_CLAIM(2, "报销单");

    private final Integer code;
    private final String desc;

    EnumApproveBusinessType(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Linear lookup by code; equals returns false for a null argument, so find(null) and unknown
     * codes both return null.
     */
    public static EnumApproveBusinessType find(Integer code) {
        for (EnumApproveBusinessType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
