/*
 * Paging and ordering request parameters; page_no defaults to 1 and page_size to the project
 * default.
 */
package com.product.mybatisplus.entity;

import com.product.model.BeanConstant;

import lombok.Data;

@Data
public class PageCondition {
    private int page_no = 1;
    private int page_size = BeanConstant.QueryPage.DEFAULT_PAGESIZE;
    private String order_field;
    private String order_direction;

}
