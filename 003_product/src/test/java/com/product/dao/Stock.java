/*
 * Test entity for the Mongo DAO, with key "code" given to the DAO; the index-based calls pass
 * "shop_sku" by name, and the all-args constructor takes code, shop, sku, qty.
 */
package com.product.dao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;

/** DAO test model: key "code", compound index shop + sku */
@Data
@NoArgsConstructor
@AllArgsConstructor
@CompoundIndexes({ @CompoundIndex(name = "shop_sku", def = "{'shop': 1, 'sku': 1}") })
public class Stock {
	private String code;
	private String shop;
	private String sku;
	private Integer qty;
}
