package com.product.util;

/**
 * REST请求回调
 */
public interface RestCallback {
}
