/*
 * Generic service interface extending MyBatis-Plus IService with no added methods.
 */
package com.product.mybatisplus.mapper;

import com.baomidou.mybatisplus.extension.service.IService;

public interface IBaseService<T> extends IService<T> {
}
