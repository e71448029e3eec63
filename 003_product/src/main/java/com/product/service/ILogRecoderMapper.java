package com.product.service;

import java.util.Map;

/**
 * Writes one operation-log row; the map keys act as the named parameters of the insert.
 */
public interface ILogRecoderMapper {
	
	/**
	 * 
	 * <p>description 新增操作日志记录</p>
	 * 
	 * @param dataMap	日志数据
	 */
	void insertOpLog(Map<String, Object> dataMap) throws Exception, RuntimeException;
	
}
