/*
 * Id prefixes by kind of record, such as AP for approval processes and APF for their flow rows.
 */
package com.talberel.play.enumConstant;

/**
 * 业务场景，code为生成ID的前缀
 */
public enum EnumBusinessScene {
    APPROVE_PROCESS("AP"),
    APPROVE_PROCESS_FLOW("APF");

    private final String code;

    EnumBusinessScene(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
