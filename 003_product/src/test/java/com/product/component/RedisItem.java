package com.product.component;

/**
 * Model of the Redis test component
 */
@lombok.Data
public class RedisItem {
	private Long id;
	private Long entId;
	private String name;
	private String type;
	private Integer age;
	/**
	 * createdBy is written only when an update creates the row.
	 */
	private String createdBy;
}
