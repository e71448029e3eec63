/*
 * Records operation log entries in a database through the injected mapper, converting each model
 * to a JSON object first.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.service.ILogRecoderMapper;
import com.shiji.core.model.OpLogModel;
import com.shiji.core.service.ILogRecoderService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ILogDataBaseRecoderServiceImpl implements ILogRecoderService {
	private static final Logger log = LoggerFactory.getLogger(ILogDataBaseRecoderServiceImpl.class);
	@Autowired
	private ILogRecoderMapper iLogService;

	@Override
	public void onRecoder(OpLogModel oplogModel) {
		// Any failure is logged along with the entry, serialised with yyyy-MM-dd dates, and then
		// swallowed, so recording never throws to the caller.
		try {
			iLogService.insertOpLog((JSONObject) JSON.toJSON(oplogModel));
		} catch (RuntimeException e) {
			log.error("记录日志:{} 发生异常:{}",
					JSON.toJSONStringWithDateFormat(oplogModel, "yyyy-MM-dd"),
					e.getMessage(), e);
		} catch (Exception e) {
			log.error("记录日志:{} 发生异常:{}", JSON.toJSONStringWithDateFormat(oplogModel, "yyyy-MM-dd"), e.getMessage(), e);
		}
	}
}
