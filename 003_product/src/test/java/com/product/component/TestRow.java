package com.product.component;

import com.product.annotation.NotField;
import com.shiji.core.annotation.Creator;

/**
 * Model of the in-memory test component
 */
public class TestRow {
	private Long id;
	private String name;
	private Long entId;
	@Creator
	private String creator;
	@NotField
	private String note;
}
