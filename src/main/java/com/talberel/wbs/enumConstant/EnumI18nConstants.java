/*
 * Message keys for the refusals that approval operations report; I18NService turns a code into
 * text in the caller's locale.
 */
package com.talberel.wbs.enumConstant;

/**
 * 国际化消息，code为messages.properties中的键
 */
public enum EnumI18nConstants {
    APPROVE_RULE_TYPE_NOCORRECT("approve.rule.type.nocorrect"),
    APPROVE_QUERY_FLOW_NODATA("approve.query.flow.nodata"),
    /**
     * Given when the current user is not among the approvers of the pending step.
     */
    APPROVE_NO_PREMISSION("approve.no.premission"),
    /**
     * Given when the approver's own step has already been decided, for example by another approver
     * on that step.
     */
    APPROVE_ORDER_STATUS_COMPLETED("approve.order.status.completed"),
    APPROVE_ORDER_STATUS_NONORMAL("approve.order.status.nonormal"),
    APPROVE_RULE_FORBBIDEN("approve.rule.forbbiden"),
    APPROVE_BUSINESSNO_NONULL("approve.businessno.nonull"),
    APPROVE_BUSINESSTYPE_NONULL("approve.businesstype.nonull"),
    APPROVE_USERID_NONULL("approve.userid.nonull");

    private final String code;

    EnumI18nConstants(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
