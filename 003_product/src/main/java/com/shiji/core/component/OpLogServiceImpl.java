/*
 * Turns one write into an OpLogModel and passes it to the injected ILogRecoderService. The id is
 * fresh, the time is now, the table key is the bean class's simple name, and the old and new rows
 * are stored as JSON text. Operator, module, company and market codes come from the session.
 */
package com.shiji.core.component;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.util.UniqueID;
import com.shiji.core.model.OpLogModel;
import com.shiji.core.service.ILogRecoderService;
import com.shiji.core.service.OpLogService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 操作日志服务：组装操作日志并交给日志记录器(ILogRecoderService)
 */
@Component
public class OpLogServiceImpl implements OpLogService {

	@Autowired
	private ILogRecoderService logRecoderService;

	@Override
	public void logger(ServiceSession session, JSONObject oldData, JSONObject newData, Class<?> beanClass, OperationFlag flag) {
		OpLogModel model = new OpLogModel();
		model.setOpId(UniqueID.getUniqueID(true));
		// A null bean class leaves tableKey null; otherwise Goods.class gives "Goods".
		model.setTableKey(beanClass == null ? null : beanClass.getSimpleName());
		model.setOperator(session.getUser_name());
		model.setOperatDate(new Date());
		// Null snapshots stay null rather than becoming the text "null", so an insert has no
		// oContent and a delete has no nContent.
		model.setoContent(oldData == null ? null : oldData.toJSONString());
		model.setnContent(newData == null ? null : newData.toJSONString());
		// The enum constant's name, such as "Insert", is what lands in operType; flag must be
		// non-null, as must session above.
		model.setOperType(flag.name());
		model.setModuleCode(session.getModuleCode());
		model.setCompanyCode(session.getEntCode());
		model.setMarketCode(session.getShop_code());
		logRecoderService.onRecoder(model);
	}
}
