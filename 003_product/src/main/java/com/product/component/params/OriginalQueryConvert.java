/*
 * Turns request parameters into MongoDB Criteria, one per accepted key, and adds them to a Query,
 * where separate criteria combine as AND. onConvert filters the keys, onParse picks the operator
 * from the shape of the value, and baseCreateQuery appends the resulting list to the given query.
 */
package com.product.component.params;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.component.BaseCompomentServiceImpl;
import com.product.model.AbstractEntityBean;
import com.product.service.QueryConvertHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 默认查询参数转换：每个参数一个条件，多个条件之间为and关系。
 * <ul>
 * <li>{"$gt|>":v, "$gte|>=":v, "$lt|<":v, "$lte|<=":v, "$ne|!=|<>":v, "$like|like":v, "$in|in":[..]|"a,b"}</li>
 * <li>数组 → in</li>
 * <li>"a,b" → in</li>
 * <li>其他 → 等于</li>
 * </ul>
 */
public class OriginalQueryConvert implements QueryConvertHandler {

	@Override
	public List<Criteria> onConvert(JSONObject paramsObject, Map<String, Integer> keyMap, Class<?> beanClass) {
		List<Criteria> criteriaList = new ArrayList<Criteria>();
		for (String keyName : paramsObject.keySet()) {
			// 跳过保留参数和非持久化字段
			if (keyMap.containsKey(keyName) || AbstractEntityBean.isTransientField(beanClass, keyName)) {
				continue;
			}
			Criteria criteria = onParse(keyName, paramsObject.get(keyName));
			// A null result means an operator map with no known operator, which adds no condition.
			if (criteria != null) {
				criteriaList.add(criteria);
			}
		}
		return criteriaList;
	}

	@SuppressWarnings("unchecked")
	private Criteria onParse(String keyName, Object keyValue) {
		Criteria criteria = Criteria.where(keyName);
		// In an operator map, each known key adds one operator to the same field, so
		// {"$gte":1,"<":5} gives 1 <= field < 5. Unknown keys are skipped.
		if (keyValue instanceof Map<?, ?>) {
			boolean hasOperator = false;
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) keyValue).entrySet()) {
				String subKey = entry.getKey();
				Object subValue = entry.getValue();
				if ("$gt".equalsIgnoreCase(subKey) || ">".equals(subKey)) {
					criteria.gt(subValue);
				} else if ("$gte".equalsIgnoreCase(subKey) || ">=".equals(subKey)) {
					criteria.gte(subValue);
				} else if ("$lt".equalsIgnoreCase(subKey) || "<".equals(subKey)) {
					criteria.lt(subValue);
				} else if ("$lte".equalsIgnoreCase(subKey) || "<=".equals(subKey)) {
					criteria.lte(subValue);
				} else if ("$ne".equalsIgnoreCase(subKey) || "!=".equals(subKey) || "<>".equals(subKey)) {
					// The text "$null", in any case, means "not equal to null".
					criteria.ne("$null".equalsIgnoreCase(String.valueOf(subValue)) ? null : subValue);
				} else if ("$like".equalsIgnoreCase(subKey) || "like".equalsIgnoreCase(subKey)) {
					// The value passes through escapeExprSpecialWord before it is used as the
					// regex.
					criteria.regex(BaseCompomentServiceImpl.escapeExprSpecialWord(String.valueOf(subValue)));
				} else if ("$in".equalsIgnoreCase(subKey) || "in".equalsIgnoreCase(subKey)) {
					// A JSON array is used element by element; anything else is turned to text and
					// split on commas, so "a,b" gives the strings a and b.
					criteria.in(subValue instanceof JSONArray ? ((JSONArray) subValue).toArray() : String.valueOf(subValue).split(","));
				} else {
					continue;
				}
				hasOperator = true;
			}
			return hasOperator ? criteria : null;
		} else if (keyValue instanceof JSONArray) {
			return criteria.in(((JSONArray) keyValue).toArray());
		} else if (keyValue instanceof String && ((String) keyValue).split(",").length > 1) {
			return criteria.in((Object[]) ((String) keyValue).split(","));
		}
		// Everything else, including null, numbers and single strings, is an equality test.
		return criteria.is(keyValue);
	}

	@Override
	public Query baseCreateQuery(Query query, List<Criteria> criteriaList) {
		for (Criteria criteria : criteriaList) {
			query.addCriteria(criteria);
		}
		return query;
	}
}
