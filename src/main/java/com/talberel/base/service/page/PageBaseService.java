package com.talberel.base.service.page;

import com.github.pagehelper.PageHelper;

/**
 * Base of the services and DAOs over mapper M that page their queries.
 */
public abstract class PageBaseService<M> {

    /**
     * Pages the next query of this thread, sorted as the selector says.
     */
    protected void pageHelper(Integer pageNum, Integer pageSize, E3Selector selector) {
        PageHelper.startPage(pageNum, pageSize, selector.getOrderBy());
    }
}
