package com.product.mybatisplus.entity;

import lombok.Data;

@Data
public class PageCondition {
    private int page_no = 1;
    private int page_size = 10;
    private String order_field;
    private String order_direction;

}
