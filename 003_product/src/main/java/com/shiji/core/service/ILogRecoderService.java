/*
 * Sink for finished OpLogModel entries; implementations decide where they are stored.
 */
package com.shiji.core.service;

import com.shiji.core.model.OpLogModel;

/**
 * 操作日志记录器
 */
public interface ILogRecoderService {

	void onRecoder(OpLogModel oplogModel);
}
