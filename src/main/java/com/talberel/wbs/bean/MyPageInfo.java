/*
 * Copies the paging numbers and the row list from a PageHelper PageInfo into a plain bean.
 */
package com.talberel.wbs.bean;

import com.github.pagehelper.PageInfo;
import lombok.Data;

import java.util.List;

/**
 * 一页数据及其总数
 */
@Data
public class MyPageInfo<T> {
    private int pageNum;
    private int pageSize;
    private int pages;
    private long total;
    private List<T> list;

    public MyPageInfo(PageInfo<T> pageInfo) {
        this.pageNum = pageInfo.getPageNum();
        this.pageSize = pageInfo.getPageSize();
        this.pages = pageInfo.getPages();
        this.total = pageInfo.getTotal();
        // Keeps the same list object that PageInfo holds; the list is not copied.
        this.list = pageInfo.getList();
    }
}
