package com.product.component;

import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Mongo component as a caller writes it: collection "goods", key field "id"
 */
public class GoodsServiceImpl extends MongoCompomentServiceImpl<Goods> {

	public GoodsServiceImpl(MongoTemplate mongoTemplate) {
		// "goods" names the collection and the key of row lists; "id" is the key field.
		super(mongoTemplate, "goods", "id");
	}
}
