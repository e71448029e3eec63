/*
 * Contract for plugins: each acts on a target object for a given operation kind and model class
 * and may throw. StorageQuery passes it the result list with afterQuery.
 */
package com.product.service;

import com.product.model.ServiceSession;

/**
 * 注解插件
 */
public interface AnnotationService {

	void onAction(ServiceSession session, Object targetObject, OperationFlag operFlag, Class<?> beanClass) throws Exception;
}
