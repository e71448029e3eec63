/*
 * Runs typed queries through an FMybatisTemplate and then passes the results to each plugin's
 * afterQuery step. Parameter JSON is turned into a Query by toQuery, which uses
 * OriginalQueryConvert for conditions and the reserved keys for projection, sort and paging. Both
 * query paths set the session on the handler, run the select, and then run the plugins. A failing
 * plugin is logged and does not stop the remaining plugins or the return of results.
 */
package com.product.query;

import com.alibaba.fastjson.JSONObject;
import com.product.component.params.OriginalQueryConvert;
import com.product.model.ServiceSession;
import com.product.service.AnnotationService;
import com.product.service.OperationFlag;
import com.product.service.QueryConvertHandler;
import com.product.storage.template.FMybatisTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * 绑定存储模板与组件插件列表的查询：查询后执行各插件的 afterQuery。
 * 插件列表按引用保存，组件之后添加的插件同样生效。
 */
public class StorageQuery implements TemplateQuery {

	private static final Logger logger = LoggerFactory.getLogger(StorageQuery.class);

	/** 保留字：投影、排序与分页，不作为条件 */
	private static final Map<String, Integer> RESERVED_KEYS = Map.of("fields", 1, "order_field", 1, "order_direction", 1,
			"page_no", 1, "page_size", 1);

	private static final QueryConvertHandler CONVERT = new OriginalQueryConvert();

	private final FMybatisTemplate handler;

	private final List<AnnotationService> plugins;

	private StorageQuery(FMybatisTemplate handler, List<AnnotationService> plugins) {
		this.handler = handler;
		this.plugins = plugins;
	}

	public static TemplateQuery with(FMybatisTemplate handler, List<AnnotationService> plugins) {
		return new StorageQuery(handler, plugins);
	}

	@Override
	public <T> T queryFirst(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> clazz) {
		return queryFirst(session, toQuery(paramsObject), collectionName, clazz);
	}

	@Override
	public <T> T queryFirst(ServiceSession session, Query query, String collectionName, Class<T> clazz) {
		handler.onSetContext(session);
		T row = handler.selectOne(query, clazz, collectionName, 0);
		if (row == null) {
			return null;
		}
		// The single row is wrapped in a list so plugins see the same shape as in a multi-row
		// query. Returning list.get(0) means that if a plugin replaces that element, the
		// replacement is what gets returned.
		List<T> list = new ArrayList<T>();
		list.add(row);
		onAfterQuery(session, list, clazz);
		return list.get(0);
	}

	@Override
	public <T> List<T> query(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> clazz) {
		return query(session, toQuery(paramsObject), collectionName, clazz);
	}

	@Override
	public <T> List<T> query(ServiceSession session, Query query, String collectionName, Class<T> clazz) {
		handler.onSetContext(session);
		List<T> list = handler.select(query, clazz, collectionName, 0);
		onAfterQuery(session, list, clazz);
		return list;
	}

	private void onAfterQuery(ServiceSession session, List<?> list, Class<?> clazz) {
		for (AnnotationService plugin : plugins) {
			try {
				plugin.onAction(session, list, OperationFlag.afterQuery, clazz);
			} catch (Exception e) {
				logger.error("afterQuery plugin failed", e);
			}
		}
	}

	/**
	 * 参数转换为 Query：条件同组件默认的 OriginalQueryConvert；保留字为投影、排序与分页
	 */
	public static Query toQuery(JSONObject params) {
		// beanClass is null here, so there is no transient filtering and every non-reserved key
		// becomes a condition.
		Query query = CONVERT.baseCreateQuery(new Query(), CONVERT.onConvert(params, RESERVED_KEYS, null));
		if (StringUtils.hasText(params.getString("fields"))) {
			for (String field : params.getString("fields").split(",")) {
				if (StringUtils.hasText(field)) {
					// With fields set to "a, b", the query includes a and b; blank entries are
					// skipped.
					query.fields().include(field.trim());
				}
			}
		}
		if (StringUtils.hasText(params.getString("order_field"))) {
			String[] fields = params.getString("order_field").split(",");
			String[] dirs = StringUtils.hasText(params.getString("order_direction"))
					? params.getString("order_direction").split(",") : new String[0];
			List<Sort.Order> orders = new ArrayList<Sort.Order>();
			for (int i = 0; i < fields.length; i++) {
				// Directions match sort fields by position, and a field with no direction sorts
				// ascending. For example, order_field "a,b" with order_direction "desc" gives a
				// DESC, b ASC. Sort.Direction.fromString throws on any text other than asc or
				// desc.
				Sort.Direction dir = i < dirs.length ? Sort.Direction.fromString(dirs[i].trim()) : Sort.Direction.ASC;
				orders.add(new Sort.Order(dir, fields[i].trim()));
			}
			query.with(Sort.by(orders));
		}
		if (params.containsKey("page_size")) {
			// page_no counts from 1, so page_no 3 with page_size 20 gives PageRequest page 2,
			// which skips 40 rows. A missing page_no, or one below 1, gives page 0. Paging applies
			// only when page_size is present, and a size below 1 makes PageRequest.of throw.
			int pageNo = params.containsKey("page_no") ? params.getIntValue("page_no") - 1 : 0;
			query.with(PageRequest.of(Math.max(pageNo, 0), params.getIntValue("page_size")));
		}
		return query;
	}
}
