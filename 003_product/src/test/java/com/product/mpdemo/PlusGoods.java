/*
 * Holds id, name and qty with plain accessors; the JSON the service tests send is parsed into it,
 * and its non-null fields drive inserts, updates and query conditions.
 */
package com.product.mpdemo;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.product.model.BaseQueryModel;

/** A MyBatis-Plus entity (and its query VO) of table test_plus_goods. */
@TableName("test_plus_goods")
public class PlusGoods extends BaseQueryModel {
    /**
     * The key that update and delete need; without it they answer with returncode 10000.
     */
    @TableId
    private Long id;
    private String name;
    private Integer qty;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getQty() { return qty; }
    public void setQty(Integer qty) { this.qty = qty; }
}
