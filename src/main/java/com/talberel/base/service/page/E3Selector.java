package com.talberel.base.service.page;

import cn.hutool.core.util.StrUtil;
import lombok.Data;

/**
 * 列表查询的排序
 */
@Data
public class E3Selector {
    /**
     * The column's underscore name and asc or desc; null without a column.
     */
    private String orderBy;

    public static E3Selector bulid(String column, String order) {
        E3Selector selector = new E3Selector();
        if (StrUtil.isNotBlank(column)) {
            selector.setOrderBy(StrUtil.toUnderlineCase(column) + ("desc".equalsIgnoreCase(order) ? " desc" : " asc"));
        }
        return selector;
    }
}
