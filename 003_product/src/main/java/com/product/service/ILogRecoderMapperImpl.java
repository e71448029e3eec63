/*
 * Writes one operation-log row into opLogList by passing a named-parameter insert, the bean name
 * in beanName and the log values to the inherited onUpdate.
 */
package com.product.service;

import com.shiji.core.component.ServiceMapperImpl;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ILogRecoderMapperImpl extends ServiceMapperImpl implements ILogRecoderMapper{
	private String beanName = "JdbcTemplate";
	@Override
	public void insertOpLog(Map<String, Object> dataMap) throws Exception, RuntimeException {
		
		//记录日志
		String statementSQL = "insert into opLogList(opId,tableKey,operator,operatDate,oContent,nContent,operType," +
				             "businessKey,moduleCode,companyCode,marketCode,terminalCode)" +
				             " values(:opId,:tableKey,:operator,:operatDate,:oContent,:nContent,:operType,:businessKey," +
				             ":moduleCode,:companyCode,:marketCode,:terminalCode)";
		
		// Entries are copied into a new HashMap, so the caller's map is not the one passed on. Its
		// keys supply the twelve :name placeholders.
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.putAll(dataMap);
		this.onUpdate(beanName, statementSQL, paramsMap);
	}

}
