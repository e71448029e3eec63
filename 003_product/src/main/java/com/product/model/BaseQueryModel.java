/*
 * Base for MyBatis-Plus query models that holds page number, page size, sort field and sort
 * direction. exist = false on each field keeps MyBatis-Plus from mapping these to table columns.
 * The underscore names match the reserved keys that StorageQuery reads.
 */
package com.product.model;

import com.baomidou.mybatisplus.annotation.TableField;

/**
 * MyBatis-Plus查询条件基类(分页、排序)
 */
public class BaseQueryModel {

	@TableField(exist = false)
	private Integer page_no;

	@TableField(exist = false)
	private Integer page_size;

	@TableField(exist = false)
	private String order_field;

	@TableField(exist = false)
	private String order_direction;

	public Integer getPage_no() {
		return page_no;
	}

	public void setPage_no(Integer page_no) {
		this.page_no = page_no;
	}

	public Integer getPage_size() {
		return page_size;
	}

	public void setPage_size(Integer page_size) {
		this.page_size = page_size;
	}

	public String getOrder_field() {
		return order_field;
	}

	public void setOrder_field(String order_field) {
		this.order_field = order_field;
	}

	public String getOrder_direction() {
		return order_direction;
	}

	public void setOrder_direction(String order_direction) {
		this.order_direction = order_direction;
	}
}
