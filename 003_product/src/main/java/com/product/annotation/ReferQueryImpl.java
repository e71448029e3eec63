/*
 * Fills properties of a target object from database rows, driven by ReferQuery annotations on the
 * fields of a bean class. onAction scans the declared fields and calls onActionField for one
 * record or onActionFieldByIn for a list. It does so for each annotation whose operation flags
 * match the current operation. Both methods turn the annotation's query JSON into Mongo Criteria,
 * with '$name' values read from the target, and project the columns named in the set JSON. They
 * run the query through the subclass's template and write each column back to the property mapped
 * to it, and list results are matched back to their items by onValueSet.
 */
package com.product.annotation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.component.BaseAnnotationService;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.TypeUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public abstract class ReferQueryImpl<T extends FMybatisTemplate> extends BaseAnnotationService<ReferQuery> {

    private static final Logger logger = LoggerFactory.getLogger(ReferQueryImpl.class);

    /**
     * Called once for each query that runs, so the subclass decides which data source serves the
     * lookups.
     */
    protected abstract T getTemplate();

    public ReferQueryImpl() {
        super(ReferQuery.class);
    }

    /**
     * 初始化各种字段信息
     */
    private void onActionField(Object targetObject, Field field, ReferQuery referQuery, OperationFlag operFlag) throws Exception {
        String tagTable = referQuery.table();
        String tagQuery = referQuery.query();
        String tagSet = referQuery.set();
        OperationFlag[] tagFlags = referQuery.operationFlags();
        boolean actionFlag = false;
        // The annotation applies only when one of its flags equals the current operation or is
        // All; otherwise the target is left untouched.
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }

        // query maps a column to a literal or a '$name' reference; set maps a target property to a
        // column. Malformed JSON throws here, outside the try block, so the error reaches the
        // caller.
        JSONObject paramsQuery = JSON.parseObject(tagQuery);
        JSONObject paramsSet = JSON.parseObject(tagSet);
        Criteria criteria = null;
        Set<String> keySet = paramsQuery.keySet();
        for (String key : keySet) {
            Object value = paramsQuery.get(key);
            if (value != null && value instanceof String) {
                String keyValue = (String) value;
                // A '$' prefix means the value is read from the target under the name after it, so
                // '$userId' reads userId; other values are matched literally.
                if (keyValue.startsWith("$")) {
                    value = onValueGet(targetObject, keyValue.substring(1));
                }
            }
            // The first key starts the criteria and later keys are ANDed, so query
            // {"id":"$userId","type":1} becomes id = userId value AND type = 1. An empty query
            // JSON leaves criteria null and no lookup runs.
            if (criteria == null) {
                criteria = Criteria.where(key).is(value);
            } else {
                criteria = criteria.and(key).is(value);
            }
        }
        if (criteria != null) {
            Query query = new Query(criteria);
            // keyMap inverts set, from column to property, so returned columns can be written
            // under their property names. If two properties name the same column, only the later
            // one keeps the mapping. The projection limits fetched columns to those named in set.
            Map<String, String> keyMap = new HashMap<String, String>();
            keySet = paramsSet.keySet();
            for (String key : keySet) {
                keyMap.put(paramsSet.getString(key), key);
                query.fields().include(paramsSet.getString(key));
            }
            T template = getTemplate();
            try {
                // Only one row is requested, and a missing row is logged rather than thrown.
                Map<String, Object> resultRow = template.selectOne(query, tagTable, 1);
                if (resultRow != null) {
                    keySet = resultRow.keySet();
                    for (String key : keySet) {
                        // Each returned column is written to the property it was mapped from.
                        onValueSet(targetObject, keyMap.get(key), resultRow.get(key));
                    }
                } else {
                    printStack(logger, ReferQueryImpl.class.getSimpleName(), String.format("根据查询条件->【%1$s】获取不到结果值", query));
                }
            } catch (Exception e) {
                // Database and write failures are logged and swallowed, so the remaining
                // annotations on the bean still run.
                printStack(logger, ReferQueryImpl.class.getSimpleName(), e, "请求数据库或写入发生异常");
            }
        }
    }


    /**
     * 初始化各种字段信息
     */
    private void onActionFieldByIn(Object targetObject, Field field, ReferQuery referQuery, OperationFlag operFlag) throws Exception {
        // Works like onActionField, except that a List target is resolved with one query for all
        // of its items instead of one query per item.
        String tagTable = referQuery.table();
        String tagQuery = referQuery.query();
        String tagSet = referQuery.set();
        OperationFlag[] tagFlags = referQuery.operationFlags();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }

        JSONObject paramsQuery = JSON.parseObject(tagQuery);
        JSONObject paramsSet = JSON.parseObject(tagSet);
        Criteria criteria = null;
        if (targetObject instanceof List) {
            List jsonlist = (List) targetObject;
            Set<String> keySet = paramsQuery.keySet();
            for (String key : keySet) {
                // For each query key the distinct values across all list items are gathered, so a
                // '$' reference over rows with userId 5, 5 and 7 yields {5, 7}; a literal adds
                // just itself.
                Set<Object> s = new HashSet<Object>();
                Object value = paramsQuery.get(key);
                if (value != null && value instanceof String) {
                    String keyValue = (String) value;
                    if (keyValue.startsWith("$")) {
                        for (int i = 0; i < jsonlist.size(); i++) {
                            Object o = jsonlist.get(i);
                            value = onValueGet(o, keyValue.substring(1));
                            s.add(value);
                        }
                    } else {
                        s.add(value);
                    }
                } else {
                    s.add(value);
                }
                if (criteria == null) {
                    // Two or more distinct values become an IN condition and a single value
                    // becomes an equality. An empty list leaves the set empty, so that key adds no
                    // condition.
                    if (s.size() > 1) {
                        criteria = Criteria.where(key).in(s);
                    } else {
                        // Runs at most once, since the set holds one element or none here.
                        Iterator<Object> it = s.iterator();
                        while (it.hasNext()) {
                            Object o = it.next();
                            criteria = Criteria.where(key).is(o);
                        }
                    }
                } else {
                    if (s.size() > 1) {
                        criteria = criteria.and(key).in(s);
                    } else {
                        Iterator<Object> it = s.iterator();
                        while (it.hasNext()) {
                            Object o = it.next();
                            criteria = criteria.and(key).is(o);
                        }
                    }
                }
            }
            if (criteria != null) {
                Query query = new Query(criteria);
                Map<String, String> keyMap = new HashMap<String, String>();
                keySet = paramsSet.keySet();
                for (String key : keySet) {
                    keyMap.put(paramsSet.getString(key), key);
                    query.fields().include(paramsSet.getString(key));
                }
                // Query columns are projected too, because onValueSet needs them to match each
                // returned row to its list item.
                keySet = paramsQuery.keySet();
                for (String key : keySet) {
                    query.fields().include(key);
                }
                T template = getTemplate();
                try {
                    // All matching rows come back in one call and are handed, with both JSON maps
                    // and the field, to onValueSet for distribution.
                    List<Map<String, Object>> resultRow = template.select(query, tagTable, 1);
                    if (resultRow != null) {
                        onValueSet(targetObject, resultRow, paramsQuery, paramsSet, field);
                    } else {
                        printStack(logger, ReferQueryImpl.class.getSimpleName(), String.format("根据查询条件->【%1$s】获取不到结果值", query));
                    }
                } catch (Exception e) {
                    printStack(logger, ReferQueryImpl.class.getSimpleName(), e, "请求数据库或写入发生异常");
                }
            }
        } else {
            // A non-list target is handled exactly as in onActionField.
            Set<String> keySet = paramsQuery.keySet();
            for (String key : keySet) {
                Object value = paramsQuery.get(key);
                if (value != null && value instanceof String) {
                    String keyValue = (String) value;
                    if (keyValue.startsWith("$")) {
                        value = onValueGet(targetObject, keyValue.substring(1));
                    }
                }
                if (criteria == null) {
                    criteria = Criteria.where(key).is(value);
                } else {
                    criteria = criteria.and(key).is(value);
                }
            }
            if (criteria != null) {
                Query query = new Query(criteria);
                Map<String, String> keyMap = new HashMap<String, String>();
                keySet = paramsSet.keySet();
                for (String key : keySet) {
                    keyMap.put(paramsSet.getString(key), key);
                    query.fields().include(paramsSet.getString(key));
                }
                T template = getTemplate();
                try {
                    Map<String, Object> resultRow = template.selectOne(query, tagTable, 1);
                    if (resultRow != null) {
                        keySet = resultRow.keySet();
                        for (String key : keySet) {
                            onValueSet(targetObject, keyMap.get(key), resultRow.get(key));
                        }
                    } else {
                        printStack(logger, ReferQueryImpl.class.getSimpleName(), String.format("根据查询条件->【%1$s】获取不到结果值", query));
                    }
                } catch (Exception e) {
                    printStack(logger, ReferQueryImpl.class.getSimpleName(), e, "请求数据库或写入发生异常");
                }
            }

        }


    }

    /**
     * 数据读取表值
     */
    @Override
    public void onAction(ServiceSession session, Object targetObject, OperationFlag operFlag, Class<?> beanClass) throws Exception {

        // A null target is only logged and nothing is filled.
        if (targetObject == null) {
            printStack(logger, ReferQueryImpl.class.getSimpleName(), "请求写入对象禁止为空");
            return;
        }
        // getDeclaredFields covers only fields declared on beanClass itself, not inherited ones.
        // Annotations are read from beanClass while values go into targetObject, which may be a
        // map or a list describing that bean.
        Field[] fields = beanClass.getDeclaredFields();
        for (Field field : fields) {
            // The repeated container is checked first, so a field carrying several ReferQuery
            // annotations runs each of them in declaration order.
            if (field.isAnnotationPresent(ReferQueryRepeatedValues.class)) {
                ReferQueryRepeatedValues referQueryRepeate = field.getAnnotation(ReferQueryRepeatedValues.class);
                ReferQuery[] referQuerys = referQueryRepeate.value();
                for (ReferQuery referQuery : referQuerys) {
                    // In the repeated form, a non-list target of any type goes to onActionField.
                    if (targetObject instanceof List) onActionFieldByIn(targetObject, field, referQuery, operFlag);
                    else onActionField(targetObject, field, referQuery, operFlag);
                }
            } else if (field.isAnnotationPresent(getAnnotationClass())) {
                ReferQuery referQuery = field.getAnnotation(getAnnotationClass());
                // For a single annotation only Map and List targets are handled; a target of any
                // other type is skipped.
                if (targetObject instanceof Map) {
                    onActionField(targetObject, field, referQuery, operFlag);
                } else if (targetObject instanceof JSONObject) {
                    onActionField(targetObject, field, referQuery, operFlag);
                } else if (targetObject instanceof List) {
                    onActionFieldByIn(targetObject, field, referQuery, operFlag);
                }
            }
        }
    }

    /**
     * 写入注入数据
     *
     * @param targetObject
     * @param resultRow
     */

    public void onValueSet(Object targetObject, List<Map<String, Object>> resultRow, JSONObject paramsQuery, JSONObject paramsSet, Field field) {
        // Only list targets are handled; any other target returns without change.
        if (targetObject instanceof List) {
            List<Object> datalist = (List<Object>) targetObject;
            Set<String> querySet = paramsQuery.keySet();
            Set<String> set = paramsSet.keySet();
            // The outer loop runs over set properties and the inner loop over items, so each
            // property is resolved for every item before the next property starts.
            for (String key : set) {
                for (int i = 0; i < datalist.size(); i++) {
                    Map<String, Object> referMap = new HashMap<String, Object>();
                    Object itemRow = datalist.get(i);
                    // Each item is read through its JSON form, so '$' references resolve the same
                    // way for maps and for beans.
                    JSONObject source = (JSONObject) TypeUtils.toJSON(itemRow, false);
                    if (!source.containsKey(field.getName())) {
                        source.put(field.getName(), "");
                    }
                    Object Value = null;
                    // Every row is scanned, and each query key scores +1 on a match and -1 on a
                    // mismatch, so num reaches the key count only when all keys match.
                    for (Map<String, Object> map : resultRow) {
                        int num = 0;
                        for (String query : querySet) {
                            Object paramsvalue = paramsQuery.get(query);
                            Object sourceValue = paramsvalue;
                            if (paramsvalue != null && paramsvalue instanceof String) {
                                String keyValue = (String) paramsvalue;
                                if (keyValue.startsWith("$")) {
                                    sourceValue = source.get(keyValue.substring(1));
                                }
                            }
                            // Values are compared as strings, so Integer 7 and Long 7 match, and a
                            // value missing on both sides matches as "null".
                            if (String.valueOf(sourceValue).equals(String.valueOf(map.get(query)))) {
                                num++;
                            } else {
                                num--;
                            }
                        }
                        // If several rows match the last one wins; if none matches, null is
                        // written over any earlier value. Example: query {"id":"$userId"}, set
                        // {"userName":"name"}, an item with userId 7 and rows (5, A) and (7, B)
                        // give userName B.
                        if (num == paramsQuery.size()) {
                            Value = map.get(paramsSet.get(key));
                        }
                    }
                    referMap.put(key, Value);
                    // Map items are updated in place; other items are written through a
                    // BeanWrapper, which needs a writable property named like the set key.
                    if (itemRow instanceof Map) {
                        ((Map<String, Object>) itemRow).putAll(referMap);
                    } else {
                        BeanWrapper rowBean = new BeanWrapperImpl(itemRow);
                        Iterator<Map.Entry<String, Object>> iterator = referMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Object> entry = iterator.next();
                            rowBean.setPropertyValue(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
        }
    }

}
