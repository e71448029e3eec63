/*
 * Turns a fastjson parameter object into Spring Data MongoDB Criteria, then folds those criteria
 * into a Query. onConvert walks the top-level keys. It skips keys found in keyMap and transient
 * fields, parses "$or"/"or" and "$and"/"and" into separate lists, and chains every other field
 * onto one shared Criteria with and(). onParse dispatches on a field's value: operator objects go
 * to onJSONObjectParse, arrays become "in", other values become equality, and nested or/and go
 * through onOrParse/onAndParse. baseCreateQuery picks one leading criterion and ANDs the rest
 * under it, so the Query receives a single criterion.
 */
package com.product.component.params;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.model.AbstractEntityBean;
import com.product.service.QueryConvertHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class SimpleQueryConvert implements QueryConvertHandler{
		
	/**
	 * 处理JSONObject类型参数
	 */
	private void onJSONObjectParse(Criteria where,Object fieldValue) {
		// Every key of the object is an operator applied to the same field Criteria, so
		// {"$gte":1,"$lt":5} gives gte 1 and lt 5 on one field. Operator names are matched
		// ignoring case, and keys that match no branch are silently ignored.
		JSONObject paramsObject = (JSONObject) fieldValue;  
		Iterator<String> iterator = paramsObject.keySet().iterator();  
		while(iterator.hasNext()){
			String keyName = iterator.next();
			Object keyValue = paramsObject.get(keyName);
			if("$gte".equalsIgnoreCase(keyName) || ">=".equalsIgnoreCase(keyName)){
				where.gte(keyValue);
			}else if("$gt".equalsIgnoreCase(keyName) || ">".equalsIgnoreCase(keyName)){
				where.gt(keyValue);
			}else if("$lte".equalsIgnoreCase(keyName) || "<=".equalsIgnoreCase(keyName)){
				where.lte(keyValue);
			}else if("$lt".equalsIgnoreCase(keyName) || "<".equalsIgnoreCase(keyName)){
				where.lt(keyValue);
			}else if("$eq".equalsIgnoreCase(keyName) || "$is".equalsIgnoreCase(keyName) || "is".equalsIgnoreCase(keyName) || "=".equalsIgnoreCase(keyName) || "==".equalsIgnoreCase(keyName)){
				// The string "$null", in any case, stands for a null comparison. keyValue must not
				// be null here, or toString throws.
				if("$null".equalsIgnoreCase(keyValue.toString())) {
					where.is(null);
				}else {
					where.is(keyValue);
				}
			}else if("$exists".equalsIgnoreCase(keyName) || "exists".equalsIgnoreCase(keyName)){
				where.exists((Boolean)keyValue);
			}else if("$in".equalsIgnoreCase(keyName) || "in".equalsIgnoreCase(keyName)){
				// A scalar is wrapped in a one-element array so that "in" accepts both forms, e.g.
				// {"in":3} becomes in [3] and {"in":[1,2]} becomes in [1,2].
				Object[] inValue = new Object[] {keyValue};
				if(keyValue instanceof JSONArray) {
					inValue = ((JSONArray)keyValue).toArray();
				}
				where.in(inValue);
			}else if("$ne".equalsIgnoreCase(keyName) || "ne".equalsIgnoreCase(keyName)){
				if("$null".equalsIgnoreCase(keyValue.toString())) {
					where.ne(null);
				}else {
					where.ne(keyValue);
				}
			}else if("$nin".equalsIgnoreCase(keyName) || "nin".equalsIgnoreCase(keyName)){
				where.nin(keyValue instanceof JSONArray ? ((JSONArray)keyValue).toArray() : new Object[] {keyValue});
			}else if("$not".equalsIgnoreCase(keyName) || "not".equalsIgnoreCase(keyName)){
				where.not();
			}else if("$regex".equalsIgnoreCase(keyName) || "like".equalsIgnoreCase(keyName)){
				where.regex((String)keyValue);
			}
		}
	}
	
	/**
	 * 处理OR子类型参数
	 */
	private List<Criteria> onOrParse(Object fieldValue) {
		// Accepts two shapes. An object gives one Criteria per key, each parsed on its own. An
		// array gives one Criteria per element, with that element's keys chained by and(). Output
		// order follows key order or array order.
		List<Criteria> criteriaList = new ArrayList<Criteria>();
		if(fieldValue instanceof JSONObject) {
			JSONObject paramsObject = (JSONObject) fieldValue;  
			Iterator<String> iterator = paramsObject.keySet().iterator();  
			while(iterator.hasNext()){
				String keyName = iterator.next();
				Object keyValue = paramsObject.get(keyName);
				Criteria itemWhere = Criteria.where(keyName);
				// onParse fills itemWhere in place, so its returned list is not needed here.
				onParse(itemWhere,keyName,keyValue);
				criteriaList.add(itemWhere);
			}
		}else if(fieldValue instanceof JSONArray) {
			JSONArray paramsList = (JSONArray) fieldValue;  
			for(int i=0;i<paramsList.size();i++) {
				Criteria itemWhere =null;
				Object listItem = paramsList.get(i);
				if(listItem instanceof JSONObject) {
					JSONObject paramsObject = (JSONObject) listItem;  
					Set<String> keySet = paramsObject.keySet();
					for(String keyName:keySet) {
						if(itemWhere==null) {
							itemWhere =Criteria.where(keyName);
						}else {
							itemWhere = itemWhere.and(keyName);
						}					
						onParse(itemWhere,keyName,paramsObject.get(keyName));
					}
				}
				criteriaList.add(itemWhere);
			}
		}
		return criteriaList;
	}
	
	/**
	 * 处理AND子类型参数
	 */
	private List<Criteria> onAndParse(Object fieldValue) {
		// Parses exactly like onOrParse; whether the list is joined with AND or OR is decided by
		// the caller.
		List<Criteria> criteriaList = new ArrayList<Criteria>();
		if(fieldValue instanceof JSONObject) {
			JSONObject paramsObject = (JSONObject) fieldValue;  
			Iterator<String> iterator = paramsObject.keySet().iterator();  
			while(iterator.hasNext()){
				String keyName = iterator.next();
				Object keyValue = paramsObject.get(keyName);
				Criteria itemWhere = Criteria.where(keyName);
				onParse(itemWhere,keyName,keyValue);
				criteriaList.add(itemWhere);
			}
		}else if(fieldValue instanceof JSONArray) {
			JSONArray paramsList = (JSONArray) fieldValue;  
			for(int i=0;i<paramsList.size();i++) {
				Criteria itemWhere =null;
				Object listItem = paramsList.get(i);
				if(listItem instanceof JSONObject) {
					JSONObject paramsObject = (JSONObject) listItem;  
					Set<String> keySet = paramsObject.keySet();
					for(String keyName:keySet) {
						if(itemWhere==null) {
							itemWhere =Criteria.where(keyName);
						}else {
							itemWhere = itemWhere.and(keyName);
						}					
						onParse(itemWhere,keyName,paramsObject.get(keyName));
					}
				}
				criteriaList.add(itemWhere);
			}
		}
		return criteriaList;
	}
	
	/**
	 * 处理聚合查询参数值
	 */
	private List<Criteria> onParse(Criteria where,String fieldName,Object fieldValue) {
		List<Criteria> criteriaList = null;
		// For nested or/and, each sub-criterion is rendered to its document and the list is set
		// with is() as this field's value, so a field named "$or" carries the clause list. The
		// parsed list is also returned; for any other field the method returns null.
		if("$or".equalsIgnoreCase(fieldName) || "or".equalsIgnoreCase(fieldName)) {
			criteriaList = onOrParse(fieldValue);
			where.is(criteriaList.stream().map(Criteria::getCriteriaObject).collect(Collectors.toList()));
		}else if("$and".equalsIgnoreCase(fieldName) || "and".equalsIgnoreCase(fieldName)){
			criteriaList = onAndParse(fieldValue);
			where.is(criteriaList.stream().map(Criteria::getCriteriaObject).collect(Collectors.toList()));
		}else {
			// The value type chooses the operator, e.g. "status":[1,2] gives status in [1,2], and
			// "status":1 gives status is 1.
			if(fieldValue instanceof JSONObject) {
				this.onJSONObjectParse(where, fieldValue);
			}else if(fieldValue instanceof JSONArray){
				where.in(((JSONArray)fieldValue).toArray());
			}else {
				where.is(fieldValue);
			}
		}
		return criteriaList;
	}
	
	/**
	 * 转换查询参数
	 */
	@Override
	public List<Criteria> onConvert(JSONObject paramsObject,Map<String,Integer> keyMap,Class<?> beanClass) {
		// responseList is the output; andList and orList gather top-level clauses; where chains
		// all plain fields together.
		List<Criteria> responseList = new ArrayList<Criteria>();
		List<Criteria> andList = new ArrayList<Criteria>();
		List<Criteria> orList = new ArrayList<Criteria>();
		Set<String> keySet = paramsObject.keySet();
		Criteria where = null;
		for(String keyName:keySet) {
			//跳过keyMap中的参数
			if(keyMap.containsKey(keyName)) {
				continue;
			}
			if("$or".equalsIgnoreCase(keyName) || "or".equalsIgnoreCase(keyName)) {
				//$or 为两个以上表达式
				List<Criteria> criteriaList = onOrParse(paramsObject.get(keyName));
				orList.addAll(criteriaList);
			}else if("$and".equalsIgnoreCase(keyName) || "and".equalsIgnoreCase(keyName)){
				//$and 为两个以上表达式
				List<Criteria> criteriaList = onAndParse(paramsObject.get(keyName));
				andList.addAll(criteriaList);
			}else { //过滤非持久化字段
				// Only plain fields are checked against beanClass; or/and clauses are not.
				boolean removeField = AbstractEntityBean.isTransientField(beanClass, keyName);
				if(removeField) {
					continue;
				}
				// The first plain field starts the chain, and each later one is appended with
				// and(keyName), which shares the same chain. All plain fields therefore end up in
				// one Criteria.
				if(where==null) {
					where =Criteria.where(keyName);
				}else {
					where = where.and(keyName);
				}
				List<Criteria> criteriaList = onParse(where,keyName,paramsObject.get(keyName));
				if(criteriaList!=null) {
					responseList.addAll(criteriaList);
				}
			}
			
		}
		// With no plain fields, the or and and clauses each become their own wrapper Criteria.
		// E.g. {"or":[{"a":1},{"b":2}]} yields one Criteria {$or:[{a:1},{b:2}]}. With nothing at
		// all, a single empty Criteria is returned, so the caller always gets at least one
		// element.
		if(where==null) {
			if(orList.size()>0) {
				Criteria[] criteriaArray = new Criteria[orList.size()];
				responseList.add((new Criteria()).orOperator(orList.toArray(criteriaArray)));//数组转换时类型要一致
			}
			if(andList.size()>0) {
				Criteria[] criteriaArray = new Criteria[andList.size()];
				responseList.add((new Criteria()).andOperator(andList.toArray(criteriaArray)));//数组转换时类型要一致
			}
			if(responseList.size()>0) {
				return responseList;
			}else {
				return Arrays.asList(new Criteria());
			}
		}else {
			
			// With plain fields present, the or/and clauses are attached to the chained Criteria
			// itself rather than added as separate list entries.
			responseList.add(where);
			if(orList.size()>0) {
				Criteria[] criteriaArray = new Criteria[orList.size()];
				where.orOperator(orList.toArray(criteriaArray));//数组转换时类型要一致
			}
			if(andList.size()>0) {
				Criteria[] criteriaArray = new Criteria[andList.size()];
				where.andOperator(andList.toArray(criteriaArray));//数组转换时类型要一致
			}
			return responseList;
		}
		
	}

	/**
	 * 构造聚合查询
	 */
	@Override
	public Query baseCreateQuery(Query query, List<Criteria> criteriaList) {
		// An empty list leaves the query unchanged.
		if(criteriaList.size()>0) {
			//尝试将and子语句聚合至最外层中
			Boolean flag = true;
			if(flag==false) {
				//构造Query对象	
				for(int i=0;i<criteriaList.size();i++) {
					query.addCriteria(criteriaList.get(i));
				}
			}else {
				//构造Query对象				
				Criteria firCriteria = null;
				int firCriteriaIdx = -1;
				// Scans for the first criterion whose rendered document does not start with an
				// "$and" key, accepting the rendering with or without a space after the brace. If
				// all of them do, the scan stops at the last element. E.g. for [{$and:...},{a:1}]
				// index 1 is chosen.
				do {
					firCriteriaIdx++;
					firCriteria = criteriaList.get(firCriteriaIdx);
					System.out.println(firCriteria.getCriteriaObject().toString());
				}while(((firCriteria.getCriteriaObject().toString().trim()).startsWith("{ \"$and\"") || (firCriteria.getCriteriaObject().toString()).startsWith("{\"$and\"")) && firCriteriaIdx < criteriaList.size()-1);
				// The remaining criteria are ANDed under the chosen one with andOperator, so the
				// query receives a single top-level criterion.
				if(criteriaList.size()>1) {
					Criteria[] otherCriteria = new Criteria[criteriaList.size() -1];
					int j=0;
					// j skips firCriteriaIdx, so exactly size-1 slots are filled.
					for(int i=0;i<criteriaList.size();i++) {
						if(i!=firCriteriaIdx) {
							otherCriteria[j] = criteriaList.get(i);
							j++;
						}
					}
					firCriteria.andOperator(otherCriteria);
					System.out.println(firCriteria.getCriteriaObject().toString());
				}	
				query.addCriteria(firCriteria);
			}			
		}
		return query;
	}

}
