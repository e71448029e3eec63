/*
 * Binds the generic MyBatis-Plus service to PlusGoodsMapper and PlusGoods, adding nothing of its
 * own.
 */
package com.product.mpdemo;

import com.product.mpdemo.mapper.PlusGoodsMapper;
import com.product.mybatisplus.component.MybatisPlusServiceImpl;

public class PlusGoodsServiceImpl extends MybatisPlusServiceImpl<PlusGoodsMapper, PlusGoods> {
}
