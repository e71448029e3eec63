/*
 * Turns two kinds of input into Spring Data MongoDB operations: a JSON-shaped filter description
 * (MongoJson) becomes a Query with criteria and sort orders, and an entity instance becomes a
 * query-plus-update pair keyed either by one named property or by the fields of a named compound
 * index. Subclasses implement execution (remove, plain and paged queries) and can call the
 * protected builders, with wrap turning a Spring page into the plain MPage holder. Entity values
 * are read through JavaBeans getters by reflection, so every property named must be resolvable by
 * PropertyDescriptor on tClass.
 */
package com.product.dao;

import com.alibaba.fastjson.JSONObject;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.mongodb.core.query.UpdateDefinition;

public abstract class AbstractMongodbDao<T> implements BaseDao<T> {
	public abstract long remove(Query query);
	public abstract List<T> queryCustom(MongoJson mongoJson);

	public abstract List<T> queryCustom(Query query);

	public abstract MPage<T> queryTPage(Query query, int pageIndex, int pageSize);

	public abstract MPage<T> queryCustomTPage(MongoJson mongoJson);

	@Data
	public static class MPage<T> {
		/**
		 * 内容
		 */
		List<T> content;

		/**
		 * 总数量
		 */
		long total;

		/**
		 * 总页数
		 */
		long totalPage;

		public MPage(List<T> content, long total, long totalPage) {
			this.content = content;
			this.total = total;
			this.totalPage = totalPage;
		}
	}

	/**
	 * Copies the page's content, total element count and total page count into an MPage.
	 */
	protected MPage<T> wrap(PageImpl<T> tPageImpl) {
		return new MPage<>(tPageImpl.getContent(), tPageImpl.getTotalElements(), tPageImpl.getTotalPages());
	}

	@Data
	public static class MongoJson {
		/**
		 * buildQuery does not read these; they travel with the filter for the paged query methods.
		 */
		int pageIndex = 1;
		int pageSize = 10;
		List<MongoJsonObject> values;
	}

	@Data
	public static class MongoJsonObject {
		String key;
		/**
		 * Maps an operator name to its operand, applied in insertion order; names other than the
		 * eight listed below are silently ignored.
		 */
		LinkedHashMap<String, Object> criteria = new LinkedHashMap<>();
		/**
		 * Exactly "DESC" sorts descending, any other non-blank text sorts ascending, and blank
		 * adds no sort order for this key.
		 */
		String sortDesc;
		//$is,$ne,$lt,$lte,$gt,$gte,$in,$nin
	}

	@Data
	public static class MongoJsonCriteria {
		Criteria criteria;
		List<Order> orders = new ArrayList<>();
	}

	protected Query buildQuery(MongoJson mongoJson) {
		Query query = new Query();
		// A null or empty values list yields an unfiltered, unsorted query.
		if (CollectionUtils.isEmpty(mongoJson.getValues())) {
			return query;
		}
		MongoJsonCriteria mongoJsonCriteria = buildCriteria(mongoJson.getValues());
		query.addCriteria(mongoJsonCriteria.getCriteria())
				.with(Sort.by(mongoJsonCriteria.getOrders()));
		return query;
	}

	/**
	 * The first entry with a non-blank key becomes the base Criteria; each later entry gets its
	 * own Criteria and is ANDed onto everything built so far, so entries a, b, c give and(and(a,
	 * b), c). Entries with a blank key are skipped entirely, sort order included.
	 */
	protected MongoJsonCriteria buildCriteria(List<MongoJsonObject> values) {
		MongoJsonCriteria mongoJsonCriteria = new MongoJsonCriteria();
		Criteria criteria = null;
		boolean firstTag = true;
		for (MongoJsonObject mongoJsonObject : values) {
			if (StringUtils.isNotBlank(mongoJsonObject.getKey())) {
				if (firstTag) {
					criteria = new Criteria(mongoJsonObject.getKey());
					mongoJsonCriteria.setCriteria(criteria);
					buildCriteria(mongoJsonCriteria, mongoJsonObject, firstTag);
					firstTag = false;
					continue;
				}
				buildCriteria(mongoJsonCriteria, mongoJsonObject, firstTag);
			}
		}
		return mongoJsonCriteria;
	}

	protected void buildCriteria(MongoJsonCriteria mongoJsonCriteria, MongoJsonObject mongoJsonObject, boolean firstTag) {
		LinkedHashMap<String, Object> objectLinkedHashMap = mongoJsonObject.getCriteria();
		Criteria criteria = null;
		// The first entry chains its operators onto the Criteria already stored in the wrapper
		// instead of creating a new one.
		if (!firstTag) {
			criteria = new Criteria(mongoJsonObject.getKey());
		} else {
			criteria = mongoJsonCriteria.getCriteria();
		}
		Criteria finalCriteriaRef = criteria;
		// Several operators on one key chain onto the same Criteria, so {"$gte": 1, "$lt": 5}
		// gives 1 <= key < 5.
		objectLinkedHashMap.forEach((k, v) -> {
			switch (k) {
				case "$is":
					finalCriteriaRef.is(v);
					break;
				case "$ne":
					finalCriteriaRef.ne(v);
					break;
				case "$lt":
					finalCriteriaRef.lt(v);
					break;
				case "$lte":
					finalCriteriaRef.lte(v);
					break;
				case "$gt":
					finalCriteriaRef.gt(v);
					break;
				case "$gte":
					finalCriteriaRef.gte(v);
					break;
				case "$in":
					// A Collection operand is spread into the list of values; any other operand
					// becomes a one-element list.
					if (v instanceof Collection) finalCriteriaRef.in((Collection<?>) v); else finalCriteriaRef.in(v);
					break;
				case "$nin":
					if (v instanceof Collection) finalCriteriaRef.nin((Collection<?>) v); else finalCriteriaRef.nin(v);
					break;
				default:
					break;
			}
		});
		if (!firstTag) {
			// Wraps the accumulated criteria and this entry's criteria in a new $and.
			mongoJsonCriteria.setCriteria(new Criteria().andOperator(mongoJsonCriteria.getCriteria(), finalCriteriaRef));
		}
		// Sort orders are appended in entry order, so the earlier key is the primary sort.
		if (StringUtils.isNotBlank(mongoJsonObject.getSortDesc())) {
			if ("DESC".equals(mongoJsonObject.getSortDesc())) {
				mongoJsonCriteria.getOrders().add(Order.desc(mongoJsonObject.getKey()));
			} else {
				mongoJsonCriteria.getOrders().add(Order.asc(mongoJsonObject.getKey()));
			}
		}
	}

	@Data
	public static class UpdateCondition {
		Query query;
		UpdateDefinition updateDefinition;
	}

	/**
	 * 1、创建更新语句
	 * 2、以主键column为更新条件
	 */
	protected UpdateCondition createUpdate(T t, String primaryKeyName, Class<T> tClass, String... updateFields) throws IntrospectionException, InvocationTargetException, IllegalAccessException {
		// Reads the primary key through its getter, matches on it, and by default updates every
		// other non-static field of tClass.
		UpdateCondition updateCondition = new UpdateCondition();
		//构造更新条件
		PropertyDescriptor primaryProp = new PropertyDescriptor(primaryKeyName, tClass);
		Object primaryKeyValue = primaryProp.getReadMethod().invoke(t);
		JSONObject queryJsonObject = new JSONObject();
		queryJsonObject.put(primaryKeyName, primaryKeyValue);
		// Only the key names of queryJsonObject matter here; buildQuery reads the values from t
		// again.
		updateCondition.setQuery(buildQuery(t, queryJsonObject, tClass));
		Update update = buildUpdate(t, queryJsonObject, tClass, updateFields);
		updateCondition.setUpdateDefinition(update);
		return updateCondition;
	}

	/**
	 * Each key names a property of tClass whose current value in t must match; the map's own
	 * values are never used, and several keys are combined with and().
	 */
	protected Query buildQuery(T t, JSONObject queyJsonObject, Class<T> tClass) throws IntrospectionException, InvocationTargetException, IllegalAccessException {
		Criteria criteria = null;
		Set<Map.Entry<String, Object>> entries = queyJsonObject.entrySet();
		Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			String key = entry.getKey();
			PropertyDescriptor primaryProp = new PropertyDescriptor(key, tClass);
			Object keyValue = primaryProp.getReadMethod().invoke(t);
			if (null == criteria) {
				criteria = Criteria.where(key).is(keyValue);
			} else {
				criteria.and(key).is(keyValue);
			}
		}
		return Query.query(criteria);
	}

	/**
	 * 构造更新语句
	 */
	protected Update buildUpdate(T t, JSONObject queryJsonObject, Class<T> tClass, String... updateFields) throws IntrospectionException, InvocationTargetException, IllegalAccessException {
		// Only fields declared directly on tClass are seen, not inherited ones.
		Field[] fields = tClass.getDeclaredFields();
		Update update = null;
		// With no updateFields, every non-static field that is not a query key is set, null values
		// included; with updateFields, exactly those fields are set, even if one is also a query
		// key.
		if (updateFields.length == 0) {
			for (Field field : fields) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				String fieldName = field.getName();
				// PropertyDescriptor throws IntrospectionException when the property lacks the
				// getter or setter it requires.
				PropertyDescriptor fieldProp = new PropertyDescriptor(fieldName, tClass);
				Object fieldValue = fieldProp.getReadMethod().invoke(t);
				if (!queryJsonObject.containsKey(fieldName)) {
					if (null == update) {
						update = Update.update(fieldName, fieldValue);
					} else {
						update.set(fieldName, fieldValue);
					}
				}
			}
		} else {
			for (String fieldName : updateFields) {
				PropertyDescriptor fieldProp = new PropertyDescriptor(fieldName, tClass);
				Object fieldValue = fieldProp.getReadMethod().invoke(t);
				if (null == update) {
					update = Update.update(fieldName, fieldValue);
				} else {
					update.set(fieldName, fieldValue);
				}
			}
		}
		return update;
	}

	private JSONObject buildIndexJsonObject(String compoundIndexName, Class<T> tClass) {
		CompoundIndexes compoundIndexes = AnnotationUtils.findAnnotation(tClass, CompoundIndexes.class);
		CompoundIndex[] compoundIndexArray = compoundIndexes.value();
		CompoundIndex nowCompoundIndex = null;
		for (CompoundIndex compoundIndex : compoundIndexArray) {
			if (compoundIndexName.equals(compoundIndex.name())) {
				nowCompoundIndex = compoundIndex;
				break;
			}
		}
		return JSONObject.parseObject(nowCompoundIndex.def());
	}

	/**
	 * Builds a query matching t's current values on every field of the named compound index.
	 */
	protected Query buildQuery(T t, String compoundIndexName, Class<T> tClass) throws IllegalAccessException, IntrospectionException, InvocationTargetException {
		JSONObject jsonObject = buildIndexJsonObject(compoundIndexName, tClass);
		return buildQuery(t, jsonObject, tClass);
	}

	/**
	 * 创建更新语句
	 */
	protected UpdateCondition createUpdateByCompoundIndex(T t, String compoundIndexName, Class<T> tClass, String... updateFields) throws IntrospectionException, InvocationTargetException, IllegalAccessException {
		UpdateCondition updateCondition = new UpdateCondition();
		JSONObject queryJsonObject = buildIndexJsonObject(compoundIndexName, tClass);
		updateCondition.setQuery(buildQuery(t, queryJsonObject, tClass));
		updateCondition.setUpdateDefinition(buildUpdate(t, queryJsonObject, tClass, updateFields));
		return updateCondition; 
	}
}
