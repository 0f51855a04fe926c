package com.talberel.wbs.utils;

import cn.hutool.core.util.IdUtil;

public class SequenceUtils {

    /**
     * A new unique id: the prefix followed by a snowflake number of at most 19 digits.
     */
    public static String getSeqID(String prefix) {
        return prefix + IdUtil.getSnowflakeNextIdStr();
    }
}
