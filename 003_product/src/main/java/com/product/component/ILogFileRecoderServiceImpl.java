/*
 * Records operation log entries only by writing them, as JSON with yyyy-MM-dd dates, to this
 * class's logger.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;
import com.shiji.core.model.OpLogModel;
import com.shiji.core.service.ILogRecoderService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ILogFileRecoderServiceImpl implements ILogRecoderService {
private static final Logger log = LoggerFactory.getLogger(ILogFileRecoderServiceImpl.class);

	@Override
	public void onRecoder(OpLogModel oplogModel) {
		// Uses error level, so entries still appear when lower log levels are switched off.
		log.error("本行记录日志:{}",JSON.toJSONStringWithDateFormat(oplogModel, "yyyy-MM-dd"));
	}
}
