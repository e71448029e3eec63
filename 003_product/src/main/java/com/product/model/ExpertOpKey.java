package com.product.model;

/**
 * API查询KEY
 */
public enum ExpertOpKey {
    //编号
    eokCode,
    //结果
    eokValue;
}
