/*
 * Field set for the in-memory component; the query-convert test shows @NotField note left out of
 * criteria.
 */
package com.product.component;

import com.product.annotation.NotField;
import com.shiji.core.annotation.Creator;

import java.util.Date;

/**
 * Model of the in-memory test component
 */
public class TestRow {
	private Long id;
	private String name;
	private Long entId;
	private Date bizDate;
	@Creator
	private String creator;
	@NotField
	private String note;
}
