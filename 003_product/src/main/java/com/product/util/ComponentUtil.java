/*
 * Static helpers that run common single-row, list, count, insert and update operations for a
 * JDBCCompomentServiceImpl. The doOne, doForEach and update helpers go through the component's
 * onQuery or onUpdate and pass the response to ServiceAssert.isSuccess. The insert, getById, getT,
 * getFirst, listT and count helpers instead take the component's FMybatisTemplate, bind the
 * session with onSetContext, and build a Spring Data Criteria from the parameters, by default also
 * filtering the component's entity field by the session ent_id. They then call the template with
 * the component's collection name and the caller's mycatState. jsonCopy, parsePage and
 * mapRemoveNull prepare parameter maps.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.component.JDBCCompomentServiceImpl;
import com.product.exception.NotDataRuntimeException;
import com.product.exception.ServiceRuntimeException;
import com.product.model.BeanConstant;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class ComponentUtil {

	private ComponentUtil() {
	}

	/**
	 * Expects the query result to hold total_results and an array under the collection name. Zero
	 * rows raise NotDataRuntimeException; exactly one row is passed to cons and then becomes the
	 * response data as {collection: row}, dropping total_results; any other count raises
	 * ServiceRuntimeException.
	 */
	public static ServiceResponse doOne(JDBCCompomentServiceImpl<?> serviceImpl, ServiceSession session, JSONObject paramsObject, Consumer<JSONObject> cons) {
		ServiceResponse resp = serviceImpl.onQuery(session, paramsObject);
		ServiceAssert.isSuccess(resp);
		JSONObject data = (JSONObject) resp.getData();
		JSONObject doobj = new JSONObject();

		// fastjson's getLongValue reads a missing total_results as 0, so that case is reported as
		// no data.
		if (data.getLongValue("total_results") == 0) {
			throw new NotDataRuntimeException(
					String.format("table:[%s]查询到[%s]条结果", serviceImpl.getCollectionName(), data.getString("total_results")));
		} else if (data.getLongValue("total_results") == 1) {
			doobj = data.getJSONArray(serviceImpl.getCollectionName()).getJSONObject(0);
			cons.accept(doobj);
			JSONObject map = new JSONObject();
			map.put(serviceImpl.getCollectionName(), doobj);
			resp.setData(map);
			return resp;
		}
		throw new ServiceRuntimeException(
				String.format("table:[%s]查询到[%s]条结果", serviceImpl.getCollectionName(), data.getString("total_results")));
	}

	public static ServiceResponse doOne(JDBCCompomentServiceImpl<?> serviceImpl, ServiceSession session, JSONObject paramsObject) {
		// No-op consumer: only the exactly-one check and the reshaping remain.
		return doOne(serviceImpl, session, paramsObject, o -> {
		});
	}
	
	/**
	 * 查询并遍历
	 */
	public static ServiceResponse doForEach(JDBCCompomentServiceImpl<?> serviceImpl, ServiceSession session, JSONObject paramsObject, BiConsumer<Integer, JSONObject> cons) {
		// With zero rows the original response is returned untouched. Otherwise cons sees each row
		// with its zero-based index, and because the same JSONObject instances are put back,
		// changes it makes show in the returned data, which keeps only total_results and the
		// array.
		ServiceResponse resp = serviceImpl.onQuery(session, paramsObject);
		ServiceAssert.isSuccess(resp);
		JSONObject data = (JSONObject) resp.getData();
		if (data.getLong("total_results")==0) {
			return resp;
		}
		
		JSONArray objArr = data.getJSONArray(serviceImpl.getCollectionName());
		for (int i = 0; i < objArr.size(); i++) {
			JSONObject doObj = objArr.getJSONObject(i);
			cons.accept(i, doObj);
		}

		JSONObject map = new JSONObject();
		map.put("total_results", data.getLong("total_results"));
		map.put(serviceImpl.getCollectionName(), objArr);
		resp.setData(map);
		return resp;
	}

	public static <T> void update(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, List<T> models) {
		// 修改
		JSONArray modelArr = JSON.parseArray(JSON.toJSONString(models));
		JSONObject paramObject = new JSONObject();
		paramObject.put(serviceImpl.getCollectionName(), modelArr);
		ServiceResponse resp = serviceImpl.onUpdate(session, paramObject);
		ServiceAssert.isSuccess(resp);
	}

	public static <T> void update(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, T model) {
		JSONObject paramObject = JSON.parseObject(JSON.toJSONString(model));

		ServiceResponse resp = serviceImpl.onUpdate(session, paramObject);
		ServiceAssert.isSuccess(resp);
	}

	public static <T> void insert(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, T model, int mycatState) {
		FMybatisTemplate template = serviceImpl.getTemplate();
		// The session is bound to the template before the insert that uses it.
		template.onSetContext(session);
		int result = template.insert(model, serviceImpl.getCollectionName(), mycatState);
		// The template's result must be positive; zero or less fails with a message naming the
		// table.
		ServiceAssert.isTrue(result > 0, String.format("table:[%s]插入失败了", serviceImpl.getCollectionName()));
	}

	public static <T> void insert(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, List<T> models, int mycatState) {
		// Inserts one at a time; the first failure throws and leaves the remaining models
		// uninserted.
		models.forEach(o -> insert(serviceImpl, session, o, mycatState));
	}

	public static <T> T getById(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, String id, int mycatState) {
		return getById(serviceImpl, session, id, true, mycatState);
	}
	
	public static <T> T getById(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, String id, boolean isEntId, int mycatState) {
		FMybatisTemplate template = serviceImpl.getTemplate();
		template.onSetContext(session);
		// Matches the key field to id and, when isEntId, the entity field to session.getEnt_id()
		// as returned, whereas getT, getFirst, listT and count pass it through Long.valueOf.
		Criteria criteria = Criteria.where(serviceImpl.getKeyfieldName()).is(id);
		 if (isEntId) {
			 criteria= criteria.and(serviceImpl.getEntname()).is(session.getEnt_id());
		 }
		Query query = new Query(criteria);
		Class<T> entityClass = getBeanClass(serviceImpl);
		return template.selectOne(query, entityClass, serviceImpl.getCollectionName(), mycatState);
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> getBeanClass(JDBCCompomentServiceImpl<T> serviceImpl) {
		Class<T> entityClass = null;
		try {
			// Calls getBeanClass declared on BaseComponent by reflection, with setAccessible so it
			// works even when that method is not public; any reflective failure is rethrown as
			// ServiceRuntimeException naming the component class.
			Method method = Class.forName("com.shiji.core.component.BaseComponent").getDeclaredMethod("getBeanClass");
			method.setAccessible(true);
			entityClass = (Class<T>) method.invoke(serviceImpl);
		} catch (ReflectiveOperationException e) {
			throw new ServiceRuntimeException(String.format("类:[%s]获取类型异常:[%s]", serviceImpl.getClass(), e.getMessage()));
		}
		return entityClass;
	}

	public static <T> T getT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, JSONObject paramsObject, int mycatState) {
		return getT(serviceImpl, session, paramsObject, true, mycatState);
	}
	
	public static <T> T getT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, JSONObject paramsObject, boolean isEntId, int mycatState) {
		FMybatisTemplate template = serviceImpl.getTemplate();
		template.onSetContext(session);
		Class<T> entityClass = getBeanClass(serviceImpl);
		Criteria criteria = isEntId?Criteria.where(serviceImpl.getEntname()).is(Long.valueOf(session.getEnt_id())):new Criteria();
		Set<Map.Entry<String, Object>> entrys = paramsObject.entrySet();
		// Each parameter adds an equality test; unlike listT and count, a collection value is not
		// turned into an in-clause.
		for (Iterator<Map.Entry<String, Object>> ite = entrys.iterator(); ite.hasNext();) {
			Map.Entry<String, Object> param = ite.next();
			criteria = criteria.and(param.getKey()).is(param.getValue());
		}
		Query query = new Query(criteria);
		return template.selectOne(query, entityClass, serviceImpl.getCollectionName(), mycatState);
	}
	
	public static <T> T getFirst(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session,Sort sort,JSONObject paramsObject, int mycatState) {
		return getFirst(serviceImpl, session, sort, paramsObject, true, mycatState);
	}
	
	public static <T> T getFirst(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session,Sort sort,JSONObject paramsObject, boolean isEntId, int mycatState) {
		FMybatisTemplate template = serviceImpl.getTemplate();
		template.onSetContext(session);
		Class<T> entityClass = getBeanClass(serviceImpl);
		Criteria criteria = isEntId?Criteria.where(serviceImpl.getEntname()).is(Long.valueOf(session.getEnt_id())):new Criteria();
		Set<Map.Entry<String, Object>> entrys = paramsObject.entrySet();
		for (Iterator<Map.Entry<String, Object>> ite = entrys.iterator(); ite.hasNext();) {
			Map.Entry<String, Object> param = ite.next();
			criteria = criteria.and(param.getKey()).is(param.getValue());
		}
		Query query = new Query(criteria);
		if (sort!=null) {
			query.with(sort);
		}
		// Limiting to one row after applying sort makes this the first row in sort order; with a
		// null sort the order is whatever the store returns.
		query.limit(1);
		return template.selectOne(query, entityClass, serviceImpl.getCollectionName(), mycatState);
	}

	public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, JSONObject paramsObject, int mycatState) {
		return listT(serviceImpl, session, null, paramsObject, true, mycatState);
	}

	public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, Sort sort, JSONObject paramsObject, int mycatState) {
		return listT(serviceImpl, session, sort, paramsObject, true, mycatState);
	}
	
	public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session,Sort sort, JSONObject paramsObject, boolean isEntId, int mycatState) {
		FMybatisTemplate template = serviceImpl.getTemplate();
		template.onSetContext(session);
		Class<T> entityClass = getBeanClass(serviceImpl);
		Criteria criteria = isEntId?Criteria.where(serviceImpl.getEntname()).is(Long.valueOf(session.getEnt_id())):new Criteria();
		Set<Map.Entry<String, Object>> entrys = paramsObject.entrySet();
		for (Iterator<Map.Entry<String, Object>> ite = entrys.iterator(); ite.hasNext();) {
			Map.Entry<String, Object> param = ite.next();
			  // A collection value becomes an in-clause, e.g. {"status":[1,2]} gives status in (1,
			  // 2); any other value becomes an equality.
			  if (param.getValue() instanceof Collection<?>) {
				Object[] inparam = ((Collection<?>)param.getValue()).toArray();
				criteria = criteria.and(param.getKey()).in(inparam);
			  }else {
				criteria = criteria.and(param.getKey()).is(param.getValue());
			  }
		}
		Query query = new Query(criteria);
		if (sort!=null) {
		 query.with(sort);
		}
		return template.select(query, entityClass, serviceImpl.getCollectionName(), mycatState);
	}

	public static long count(JDBCCompomentServiceImpl<?> serviceImpl, ServiceSession session, JSONObject paramsObject, int mycatState) {
		return count(serviceImpl, session, paramsObject, true, mycatState);
	}
	
	public static long count(JDBCCompomentServiceImpl<?> serviceImpl, ServiceSession session, JSONObject paramsObject, boolean isEntId, int mycatState) {
		FMybatisTemplate template = serviceImpl.getTemplate();
		template.onSetContext(session);
		// Builds the same filter as listT, without sorting.
		Criteria criteria = isEntId?Criteria.where(serviceImpl.getEntname()).is(Long.valueOf(session.getEnt_id())):new Criteria();
		Set<Map.Entry<String, Object>> entrys = paramsObject.entrySet();
		for (Iterator<Map.Entry<String, Object>> ite = entrys.iterator(); ite.hasNext();) {
			Map.Entry<String, Object> param = ite.next();
			if (param.getValue() instanceof Collection<?>) {
			  Object[] inparam = ((Collection<?>)param.getValue()).toArray();
			  criteria = criteria.and(param.getKey()).in(inparam);
			}else {
			  criteria = criteria.and(param.getKey()).is(param.getValue());
			}
		}
		Query query = new Query(criteria);
		return template.count(query, serviceImpl.getCollectionName(), mycatState);
	}

	// paramsObject中取出需要的字段
	public static JSONObject jsonCopy(Map<String, Object> paramsObject, String... keys) {
		// Keys missing from the source are skipped rather than set to null, e.g. source {a:1,b:2}
		// with keys a and c gives {a:1}.
		JSONObject newparamsObject = new JSONObject(keys.length);
		for (String key : keys) {
			if (paramsObject.containsKey(key)) {
				newparamsObject.put(key, paramsObject.get(key));
			}
		}
		return newparamsObject;
	}

	/**
	 * Despite the names, "limit" receives the number of rows to skip and "offset" the page size.
	 * Both page_no and page_size must be present, otherwise the first page with DEFAULT_PAGESIZE
	 * is used.
	 */
	public static void parsePage(JSONObject paramsObject) {
		int defLimit = 0;
		int defOffset = BeanConstant.QueryPage.DEFAULT_PAGESIZE;
		if (paramsObject.containsKey("page_no") && paramsObject.containsKey("page_size")) {
			int page_no = paramsObject.getIntValue("page_no");
			int page_size = paramsObject.getIntValue("page_size");
			int offset = page_size <= 0 ? defOffset : page_size;
			// Example: page_no 3 and page_size 20 give limit (3 - 1) * 20 = 40 and offset 20;
			// page_no 0 or below starts at 0, and page_size 0 or below falls back to
			// DEFAULT_PAGESIZE.
			int limit = page_no <= 0 ? 0 : (page_no - 1) * offset;
			paramsObject.put("limit", limit);
			paramsObject.put("offset", offset);
		} else {
			paramsObject.put("limit", 0);
			paramsObject.put("offset", defOffset);
		}
	}

	@SuppressWarnings("unchecked")
	public static void mapRemoveNull(Map<String, Object> map) {
		// Removes through the keySet iterator so the map is changed in place without a
		// ConcurrentModificationException; the map must support removal.
		Set<String> keys = map.keySet();
		for (Iterator<String> ite = keys.iterator(); ite.hasNext();) {
			String key = ite.next();
			Object obj = map.get(key);
			// Nested maps are cleaned recursively and dropped when nothing is left in them.
			if (obj instanceof Map) {
				mapRemoveNull((Map<String, Object>) obj);
				if (((Map<?, ?>) obj).isEmpty())
					ite.remove();
				continue;
			}else if (StringUtils.isEmpty(obj)) {
				// StringUtils.isEmpty(Object) is true for null and for the empty string, so both
				// are removed.
				ite.remove();
				continue;
			}else if(key.equalsIgnoreCase("LIKE")&&StringUtils.isEmpty(obj.toString().replaceAll("%", ""))){
				// A LIKE key, in any letter case, is removed when its value holds only % signs,
				// e.g. "%%".
				ite.remove();
			}
		}
	}
}
