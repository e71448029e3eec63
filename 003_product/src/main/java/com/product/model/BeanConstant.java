/*
 * Holds constants and cannot be instantiated; the nested QueryPage keeps the paging defaults, with
 * pages counted from zero.
 */
package com.product.model;

/**
 * 常量定义
 */
public final class BeanConstant {

	private BeanConstant() {
	}

	/**
	 * 分页查询默认值
	 */
	public static final class QueryPage {

		private QueryPage() {
		}

		/**
		 * 默认页号(从0开始)
		 */
		public static final int DEFAULT_PAGENO = 0;

		/**
		 * 默认每页行数
		 */
		public static final int DEFAULT_PAGESIZE = 10;
	}
}
