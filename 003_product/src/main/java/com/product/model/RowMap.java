/*
 * One data row as a string-keyed map that keeps the columns in insertion order.
 */
package com.product.model;

import java.util.LinkedHashMap;

/**
 * 数据行
 */
public class RowMap extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
