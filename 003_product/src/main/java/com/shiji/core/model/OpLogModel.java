/*
 * Serializable row of the operation log as OpLogServiceImpl fills it: who acted, when, on which
 * bean type and with which operation. It also holds the JSON of the data before and after, tagged
 * with module, company and market codes. The Mongo CRUD test reads stored logs back by the field
 * names operType, operator, oContent and nContent.
 */
package com.shiji.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 操作日志(表/集合 opLogList)
 */
public class OpLogModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by OpLogServiceImpl from UniqueID.getUniqueID(true).
	 */
	private long opId;
	private String tableKey;
	private String operator;
	private Date operatDate;
	/**
	 * JSON text of the data before the write; null when there was none.
	 */
	private String oContent;
	/**
	 * JSON text of the data the write carried; null when there was none.
	 */
	private String nContent;
	/**
	 * Name of the OperationFlag constant, for example "Insert", "Update" or "Delete".
	 */
	private String operType;
	/**
	 * OpLogServiceImpl leaves this field and terminalCode null.
	 */
	private String businessKey;
	private String moduleCode;
	/**
	 * Copied from the session's enterprise code; marketCode comes from the session's shop code.
	 */
	private String companyCode;
	private String marketCode;
	private String terminalCode;

	public long getOpId() {
		return opId;
	}

	public void setOpId(long opId) {
		this.opId = opId;
	}

	public String getTableKey() {
		return tableKey;
	}

	public void setTableKey(String tableKey) {
		this.tableKey = tableKey;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public Date getOperatDate() {
		return operatDate;
	}

	public void setOperatDate(Date operatDate) {
		this.operatDate = operatDate;
	}

	public String getoContent() {
		return oContent;
	}

	public void setoContent(String oContent) {
		this.oContent = oContent;
	}

	public String getnContent() {
		return nContent;
	}

	public void setnContent(String nContent) {
		this.nContent = nContent;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getModuleCode() {
		return moduleCode;
	}

	public void setModuleCode(String moduleCode) {
		this.moduleCode = moduleCode;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public String getMarketCode() {
		return marketCode;
	}

	public void setMarketCode(String marketCode) {
		this.marketCode = marketCode;
	}

	public String getTerminalCode() {
		return terminalCode;
	}

	public void setTerminalCode(String terminalCode) {
		this.terminalCode = terminalCode;
	}
}
