package com.product.mybatisplus.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * mapper基类，继承mybatis plus的BaseMapper
 */
public interface CommonMapper<T> extends BaseMapper<T> {
}
