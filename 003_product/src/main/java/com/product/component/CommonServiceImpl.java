/*
 * Component service built around a template the caller supplies, with no storage behind it. The
 * constructor passes the collection and key field names to the base class and keeps the template,
 * which getTemplate hands back unchanged. Every storage hook overridden here, including
 * dataQueryFirst, throws an UnsupportedOperationException that names the collection. Only
 * base-class methods that never reach these hooks can run on this service.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;

import java.util.List;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * 通用组件服务：持有任意模板，只提供不依赖存储的方法(如直接导出 onExportDataDirect)，存储操作不支持。
 *
 * @param <X> 模板类型
 * @param <Y> Model数据类型
 */
public class CommonServiceImpl<X, Y> extends BaseCompomentServiceImpl<X, Y> {

	/**
	 * Set once in the constructor and returned as is by getTemplate.
	 */
	private final X template;

	public CommonServiceImpl(X template, String collectionName, String keyfieldName) {
		super(collectionName, keyfieldName);
		this.template = template;
	}

	/**
	 * Builds the exception rather than throwing it, so each override can write throw
	 * unsupported(). The message carries the collection name taken from the base class.
	 */
	private UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException(String.format("通用组件[%1$s]不支持存储操作", getCollectionName()));
	}

	@Override
	protected X getTemplate() {
		return template;
	}

	@Override
	public <E> E dataQueryFirst(ServiceSession session, Query query) {
		throw unsupported();
	}

	@Override
	protected long onCount(ServiceSession session, X template, Query query, String collectionName) {
		throw unsupported();
	}

	@Override
	protected <T> List<T> onFind(ServiceSession session, X template, Query query, Class<T> beanType, String collectionName) {
		throw unsupported();
	}

	@Override
	protected void onUpsert(ServiceSession session, X template, Query query, Update update, String collectionName) {
		throw unsupported();
	}

	@Override
	protected int onUpsertd(ServiceSession session, X template, Query query, Update update, String collectionName) {
		throw unsupported();
	}

	@Override
	protected void onInsert(ServiceSession session, X template, JSONObject dataRow, String collectionName) {
		throw unsupported();
	}

	@Override
	protected int onInsertd(ServiceSession session, X template, JSONObject dataRow, String collectionName) {
		throw unsupported();
	}

	@Override
	protected void onRemove(ServiceSession session, X template, Query query, String collectionName) {
		throw unsupported();
	}

	@Override
	protected int onRemoved(ServiceSession session, X template, Query query, String collectionName) {
		throw unsupported();
	}

	@Override
	protected int onUpdate(ServiceSession session, X template, Query query, Update update, String collectionName) {
		throw unsupported();
	}
}
