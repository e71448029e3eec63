package com.shiji.core.service;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;

/**
 * 操作日志服务
 */
public interface OpLogService {

	/**
	 * 记录一次写操作
	 *
	 * @param oldData 操作前数据(插入时为null)
	 * @param newData 操作数据(删除时为null)
	 */
	void logger(ServiceSession session, JSONObject oldData, JSONObject newData, Class<?> beanClass, OperationFlag flag);
}
