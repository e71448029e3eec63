/*
 * Service contract for components that return master records together with their slave records:
 * view answers in a ServiceResponse, and viewWithBean returns a type the caller chooses.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.shiji.core.service.BaseCompomentHandler;

public interface MasterSlaveComponentService extends BaseCompomentHandler {

	/**
	 * 通用查询方法，查询对应的主子数据组装
	 */
	ServiceResponse view(ServiceSession session, JSONObject paramsObject) throws Exception;
	
	public <T> T viewWithBean(ServiceSession session, JSONObject paramsObject) throws Exception;

}
