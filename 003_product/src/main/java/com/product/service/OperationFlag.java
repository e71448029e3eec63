package com.product.service;

/**
 * 操作类型
 */
public enum OperationFlag {
	/**
	 * 所有操作
	 */
	All,
	/**
	 * Plugins compare against these flags. afterQuery always carries a List of rows.
	 */
	Insert,
	Update,
	Delete,
	/**
	 * 按数据行_flag判断
	 */
	None,
	/**
	 * 查询之后
	 */
	afterQuery
}
