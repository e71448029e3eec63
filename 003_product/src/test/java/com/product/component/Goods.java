/*
 * Mongo test model: code must be unique per entId on Insert and Update, excluding the row's own
 * id. creator is filled from the session's user code ("u1" in the CRUD test). Lombok @Data
 * supplies the accessors.
 */
package com.product.component;

import com.product.annotation.UniqueKey;
import com.product.service.OperationFlag;
import com.shiji.core.annotation.Creator;

/**
 * Model of the Mongo test component: one code per tenant
 */
@UniqueKey(table = "goods", keys = { "code", "entId" }, primaryKey = "id", message = "编码{code}已存在", operationFlags = { OperationFlag.Insert, OperationFlag.Update })
@lombok.Data
public class Goods {
	private Long id;
	private Long entId;
	private String code;
	private String name;
	private Integer qty;
	@Creator
	private String creator;
}
