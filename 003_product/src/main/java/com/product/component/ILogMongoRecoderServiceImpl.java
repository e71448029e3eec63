/*
 * Records operation log entries as documents in the MongoDB collection opLogList through the
 * injected template.
 */
package com.product.component;

import com.shiji.core.model.OpLogModel;
import com.shiji.core.service.ILogRecoderService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class ILogMongoRecoderServiceImpl implements ILogRecoderService {
	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void onRecoder(OpLogModel oplogModel) {
		// Exceptions from the insert reach the caller unchanged.
		mongoTemplate.insert(oplogModel, "opLogList");
	}
}
