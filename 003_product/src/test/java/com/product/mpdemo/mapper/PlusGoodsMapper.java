/*
 * Found by the test's @MapperScan on com.product.*.mapper; it adds nothing to CommonMapper.
 */
package com.product.mpdemo.mapper;

import com.product.mpdemo.PlusGoods;
import com.product.mybatisplus.mapper.CommonMapper;

public interface PlusGoodsMapper extends CommonMapper<PlusGoods> {
}
