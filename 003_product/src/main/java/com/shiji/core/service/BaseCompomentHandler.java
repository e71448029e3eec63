/*
 * Contract for a generic data component. Three getters describe the store (collection, key field,
 * business identity), and each query or write comes as a plain call and as a variant that takes a
 * BaseCallback. Import reads a MultipartFile with string parameters, and export writes into an
 * OutputStream the caller supplies. Saving is offered for a whole payload, a JSONArray batch or a
 * single object. Every operation takes the caller's ServiceSession and, except dataQueryFirst,
 * returns a ServiceResponse.
 */
package com.shiji.core.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.component.BaseCallback;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;

import java.io.OutputStream;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.web.multipart.MultipartFile;

/**
 * 组件服务契约(增删改查、导入导出、批量保存)
 */
public interface BaseCompomentHandler {

	String getCollectionName();

	String getKeyfieldName();

	String getBusinessIdentify();

	ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject, Boolean trimBlankValueFlag);

	ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject);

	ServiceResponse onQuery(boolean searchPluginFlag, ServiceSession session, JSONObject paramsObject);

	ServiceResponse onQueryCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback);

	ServiceResponse onUpdate(ServiceSession session, JSONObject paramsObject);

	ServiceResponse onUpdateCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback);

	ServiceResponse onInsert(ServiceSession session, JSONObject paramsObject);

	ServiceResponse onInsertCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback);

	ServiceResponse onDelete(ServiceSession session, JSONObject paramsObject);

	ServiceResponse onDeleteCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback);

	/**
	 * Only onImportData and onSave declare checked exceptions, so callers of these two must handle
	 * Exception.
	 */
	ServiceResponse onImportData(ServiceSession session, String params, MultipartFile file) throws Exception;

	ServiceResponse onExportData(ServiceSession session, String params, OutputStream os);

	ServiceResponse onExportDataDirect(ServiceSession session, String params, OutputStream os);

	ServiceResponse onSave(ServiceSession session, JSONObject paramsObject) throws Exception;

	ServiceResponse onSaveBatch(ServiceSession session, JSONArray dataList);

	ServiceResponse onSaveSingle(ServiceSession session, JSONObject paramsObject);

	/**
	 * 按条件查询第一行(用于修改、删除前的操作日志)
	 */
	<E> E dataQueryFirst(ServiceSession session, Query query);
}
