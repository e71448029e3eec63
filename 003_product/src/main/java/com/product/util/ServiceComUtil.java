/*
 * Static helpers that sit between callers and a JDBCCompomentServiceImpl. The query helpers turn a
 * flat JSONObject of field values into a Spring Data Criteria, can add an enterprise-id condition
 * from the session, and pass the Query to the component's FMybatisTemplate. Each query first calls
 * template.onSetContext(session), then resolves the entity class reflectively through
 * getBeanClass. Overloads without isEntId use the component's isUseEntID(), and overloads without
 * mycatState pass 0. Write helpers serialize models with fastjson, call onInsert or onUpdate and
 * check the response with ServiceAssert.isSuccess; the rest handle paging keys, key copying and
 * pruning of empty values.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.component.JDBCCompomentServiceImpl;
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class ServiceComUtil {
	
	private static Logger logger = LoggerFactory.getLogger(ServiceComUtil.class);

    private int mycatState=0;

    private ServiceComUtil() {

    }

    private ServiceComUtil(int mycatState) {
        this.setMycatState(mycatState);
    }

    public void setMycatState(int mycatState) {
        this.mycatState = mycatState;
    }

    public int getMycatState() {
        return mycatState;
    }

	/**
	 * 处理分页字段
	 */
	public static void parsePage(JSONObject paramsObject) {
		// Here "limit" receives the number of rows to skip and "offset" the page size. Example:
		// page_no 3 and page_size 20 give limit (3-1)*20 = 40 and offset 20, while page_no 0 gives
		// limit 0.
		int defLimit=0;
		int defOffset=BeanConstant.QueryPage.DEFAULT_PAGESIZE;
		// Both keys must be present; if either is missing, the first page at the default size is
		// used.
		if(paramsObject.containsKey("page_no") && paramsObject.containsKey("page_size")){
			int page_no=paramsObject.getIntValue("page_no");
			int page_size=paramsObject.getIntValue("page_size");
			int offset=page_size<=0?defOffset:page_size;
			int limit=page_no<=0?defLimit:((page_no-1)*page_size);
			paramsObject.put("limit", limit);
			paramsObject.put("offset", offset);
		}else{
			paramsObject.put("limit", defLimit);
			paramsObject.put("offset", defOffset);
		}
	}
	
	/**
	 * The consumer receives each row's index and its JSONObject. It can change a row in place,
	 * because the same array is put back into the response.
	 */
	public static ServiceResponse doForEach(JDBCCompomentServiceImpl<?> serviceImpl,ServiceSession session, JSONObject paramsObject,BiConsumer<Integer,JSONObject> cons) {
		ServiceResponse resp=serviceImpl.onQuery(session, paramsObject);
		ServiceAssert.isSuccess(resp);
		JSONObject data=(JSONObject)resp.getData();
		// With no results the original response is returned untouched and the consumer never runs.
		if(data.getLong("total_results")==0l) {
			return resp;
		}
		JSONArray objArr=data.getJSONArray(serviceImpl.getCollectionName());
		for (int i = 0; i < objArr.size(); i++) {
			JSONObject doObj=objArr.getJSONObject(i);
			cons.accept(i, doObj);
		}
		// The rebuilt data holds only total_results and the collection array, so any other keys of
		// the original data are dropped.
		JSONObject map=new JSONObject();
		map.put("total_results", data.getLong("total_results"));
		map.put(serviceImpl.getCollectionName(), objArr);
		resp.setData(map);
		return resp;
	}
	

	/**
	 * Both wrappers take isEntId from the component's isUseEntID(); the three-argument form fixes
	 * mycatState at 0.
	 */
	public static <T>T getById(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session, String id,int mycatState) {
		return getById(serviceImpl,session, id, serviceImpl.isUseEntID(),mycatState);
	}

    public static <T>T getById(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session, String id) {
        return getById(serviceImpl,session, id, serviceImpl.isUseEntID(),0);
    }
	

	/**
	 * Matches the key field to id and, when isEntId is set, the enterprise field to
	 * session.getEnt_id() as returned. getT, listT and count instead convert the enterprise id
	 * with Long.valueOf.
	 */
	public static <T>T getById(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session, String id, boolean isEntId,int mycatState) {
		FMybatisTemplate template = serviceImpl.getTemplate();
		template.onSetContext(session);
		Criteria criteria = Criteria.where(serviceImpl.getKeyfieldName()).is(id);
		if(isEntId) {
			 criteria = criteria.and(serviceImpl.getEntname()).is(session.getEnt_id());
		}
		Query query = new Query(criteria);
		Class<T> entityClass = getBeanClass(serviceImpl);
		return template.selectOne(query, entityClass,serviceImpl.getCollectionName(),mycatState);
	}

	/**
	 * Builds the same query as the overload above, with mycatState fixed at 0.
	 */
	public static <T>T getById(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session, String id, boolean isEntId) {
		FMybatisTemplate template = serviceImpl.getTemplate();
		template.onSetContext(session);
		Criteria criteria = Criteria.where(serviceImpl.getKeyfieldName()).is(id);
		if(isEntId) {
			criteria = criteria.and(serviceImpl.getEntname()).is(session.getEnt_id());
		}
		Query query = new Query(criteria);
		Class<T> entityClass = getBeanClass(serviceImpl);
		return template.selectOne(query, entityClass,serviceImpl.getCollectionName(),0);
	}

	/**
	 * Loads the base class by name and invokes its declared getBeanClass on the component;
	 * setAccessible permits the call even if that method is not public. Any reflection failure,
	 * including an exception thrown inside the method, becomes a ServiceRuntimeException naming
	 * the component class.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Class<T> getBeanClass(JDBCCompomentServiceImpl<T> serviceImpl) {
		Class<T> entityClass=null;
		try {
			Method method=Class.forName("com.shiji.core.component.BaseComponent").getDeclaredMethod("getBeanClass");
			method.setAccessible(true);
			entityClass=(Class<T>) method.invoke(serviceImpl);
		} catch (ReflectiveOperationException e) {
			throw new ServiceRuntimeException(String.format("类:[%s]获取类型异常:[%s]",serviceImpl.getClass(),e.getMessage()));
		}
		return entityClass;
	}

	/**
	 * Unlike the overloads that take isEntId, these two pass the result to
	 * ServiceAssert.assertNotNull.
	 */
	public static <T> T getT(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session, JSONObject paramsObject,int mycatState) {
		logger.info("useEntID =: "+ serviceImpl.isUseEntID());
		T t= getT(serviceImpl, session, paramsObject, serviceImpl.isUseEntID(),mycatState);
		ServiceAssert.assertNotNull(t);
		return t;
	}

	
	public static <T> T getT(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session, JSONObject paramsObject) {
		logger.info("useEntID =: "+ serviceImpl.isUseEntID());
		T t= getT(serviceImpl, session, paramsObject, serviceImpl.isUseEntID(),0);
		ServiceAssert.assertNotNull(t);
		return t;
	}

	/**
	 * Every params entry becomes an equality condition ANDed onto the criteria, collections
	 * included, whereas listT and count switch to in for collections. Example: {"status":1} with
	 * isEntId gives the enterprise field equal to the session's ent id and status equal to 1.
	 */
	public static <T> T getT(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session, JSONObject paramsObject,boolean isEntId,int mycatState) {
		FMybatisTemplate template = serviceImpl.getTemplate();
		template.onSetContext(session);
		Class<T> entityClass=getBeanClass(serviceImpl);
		Criteria criteria= isEntId ? Criteria.where(serviceImpl.getEntname()).is(Long.valueOf(session.getEnt_id())):new Criteria();
		Set<Entry<String, Object>> entrys=paramsObject.entrySet();
		Iterator<Entry<String, Object>> ite=entrys.iterator();
		while(ite.hasNext()) {
			Entry<String, Object> param=ite.next();
			criteria=criteria.and(param.getKey()).is(param.getValue());
		}
		Query query=new Query(criteria);
		return template.selectOne(query, entityClass,serviceImpl.getCollectionName(),mycatState);
	}

	/**
	 * Same criteria as the overload above, queried with mycatState 0.
	 */
	public static <T> T getT(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session, JSONObject paramsObject,boolean isEntId) {
		FMybatisTemplate template = serviceImpl.getTemplate();
		template.onSetContext(session);
		Class<T> entityClass=getBeanClass(serviceImpl);
		Criteria criteria= isEntId ? Criteria.where(serviceImpl.getEntname()).is(Long.valueOf(session.getEnt_id())):new Criteria();
		Set<Entry<String, Object>> entrys=paramsObject.entrySet();
		Iterator<Entry<String, Object>> ite=entrys.iterator();
		while(ite.hasNext()) {
			Entry<String, Object> param=ite.next();
			criteria=criteria.and(param.getKey()).is(param.getValue());
		}
		Query query=new Query(criteria);
		return template.selectOne(query, entityClass,serviceImpl.getCollectionName(),0);
	}

	public static <T> T getFirst(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session,Sort sort, JSONObject paramsObject,int mycatState) {
		T t = getFirst(serviceImpl, session,sort, paramsObject, serviceImpl.isUseEntID(),mycatState);
		ServiceAssert.assertNotNull(t);
		return t;
	}
	public static <T> T getFirst(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session,Sort sort, JSONObject paramsObject) {
		T t = getFirst(serviceImpl, session,sort, paramsObject, serviceImpl.isUseEntID(),0);
		ServiceAssert.assertNotNull(t);
		return t;
	}
	
	/**
	 * After optional sorting the query is limited to one row, so the first match in sort order is
	 * returned. The result is checked with assertNotNull here, so every getFirst overload rejects
	 * a missing row.
	 */
	public static <T> T getFirst(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session,Sort sort, JSONObject paramsObject, boolean isEntId,int mycatState) {
		FMybatisTemplate template = serviceImpl.getTemplate();
		template.onSetContext(session);
		Class<T> entityClass=getBeanClass(serviceImpl);
		Criteria criteria= isEntId ? Criteria.where(serviceImpl.getEntname()).is(Long.valueOf(session.getEnt_id())):new Criteria();
		Set<Entry<String, Object>> entrys=paramsObject.entrySet();
		Iterator<Entry<String, Object>> ite=entrys.iterator();
		while(ite.hasNext()) {
			Entry<String, Object> param=ite.next();
			criteria=criteria.and(param.getKey()).is(param.getValue());
		}
		Query query=new Query(criteria);
		if(sort!=null) {
			query.with(sort);
		}
		query.limit(1);
		T t=template.selectOne(query, entityClass,serviceImpl.getCollectionName(),mycatState);
		ServiceAssert.assertNotNull(t);
		return t;
	}
	@SuppressWarnings({ "unchecked" })
	public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session, JSONObject paramsObject,int mycatState) {
		logger.info("useEntID =: "+ serviceImpl.isUseEntID());
		return listT(serviceImpl, session,null,paramsObject, serviceImpl.isUseEntID(),mycatState);
	}


	public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session, JSONObject paramsObject) {
		logger.info("useEntID =: "+ serviceImpl.isUseEntID());
		return listT(serviceImpl, session,null,paramsObject, serviceImpl.isUseEntID(),0);
	}
	public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session,Sort sort, JSONObject paramsObject,int mycatState) {
		return listT(serviceImpl, session,sort,paramsObject, serviceImpl.isUseEntID(),mycatState);
	}
	
	public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session,Sort sort, JSONObject paramsObject) {
		return listT(serviceImpl, session,sort,paramsObject, serviceImpl.isUseEntID(),0);
	}

	public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session,Sort sort, JSONObject paramsObject,boolean isEntId) {
		return listT(serviceImpl, session,sort,paramsObject, isEntId,0);
	}
	/**
	 * The enterprise condition is left out when params already name the enterprise field, so the
	 * caller's own value replaces the session's; a collection there is matched with in. Example:
	 * {"type":[1,2],"flag":0} becomes type in (1,2) and flag = 0.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> listT(JDBCCompomentServiceImpl<T> serviceImpl, ServiceSession session, Sort sort, JSONObject paramsObject,boolean isEntId,int mycatState) {
		FMybatisTemplate template = serviceImpl.getTemplate();
		template.onSetContext(session);
		Class<T> entityClass=getBeanClass(serviceImpl);
		Criteria criteria=(isEntId && !paramsObject.containsKey(serviceImpl.getEntname())) ?
				Criteria.where(serviceImpl.getEntname()).is(Long.valueOf(session.getEnt_id())):
				new Criteria();
		// collection values are queried with "in", all others with "is"
		Set<Entry<String, Object>> entrys=paramsObject.entrySet();
		Iterator<Entry<String, Object>> ite=entrys.iterator();
		while(ite.hasNext()) {
			Entry<String, Object> param=ite.next();
			if(param.getValue() instanceof Collection) {
				Object[] inparam=((Collection<Object>) param.getValue()).toArray();
    			criteria = criteria.and(param.getKey())
    					.in(inparam);
			}else {
    			criteria = criteria.and(param.getKey())
    					.is(param.getValue());
			}
		}
		Query query=new Query(criteria);
		if(sort!=null) {
		    query.with(sort);
		}
		return template.select(query, entityClass,serviceImpl.getCollectionName(),mycatState);
	}
	public static long count(JDBCCompomentServiceImpl<?> serviceImpl,ServiceSession session, JSONObject paramsObject,int mycatState) {
		return count(serviceImpl, session,paramsObject, serviceImpl.isUseEntID(),mycatState);
	}
	
	public static long count(JDBCCompomentServiceImpl<?> serviceImpl,ServiceSession session, JSONObject paramsObject) {
		return count(serviceImpl, session,paramsObject, serviceImpl.isUseEntID(),0);
	}
	
	/**
	 * Unlike listT, this adds the enterprise condition whenever isEntId is true, even if params
	 * also name that field. The count runs through the template without an entity class.
	 */
	public static long count(JDBCCompomentServiceImpl<?> serviceImpl,ServiceSession session, JSONObject paramsObject,boolean isEntId,int mycatState) {
		FMybatisTemplate template = serviceImpl.getTemplate();
		template.onSetContext(session);
		Criteria criteria= isEntId ? Criteria.where(serviceImpl.getEntname()).is(Long.valueOf(session.getEnt_id())):new Criteria() ;
		Set<Entry<String, Object>> entrys=paramsObject.entrySet();
		Iterator<Entry<String, Object>> ite=entrys.iterator();
		while(ite.hasNext()) {
			Entry<String, Object> param=ite.next();
			if(param.getValue() instanceof Collection) {
				Object[] inparam=((Collection<?>) param.getValue()).toArray();
    			criteria = criteria.and(param.getKey())
    					.in(inparam);
			}else {
    			criteria = criteria.and(param.getKey())
    					.is(param.getValue());
			}
		}
		Query query=new Query(criteria);
		return template.count(query, serviceImpl.getCollectionName(),mycatState);
	}
	
	
	/**
	 * Only keys present in the source are copied: a key mapped to null is copied as null, and an
	 * absent key is left out. Example: source {"a":1,"b":null} with keys a, b, c gives
	 * {"a":1,"b":null}.
	 */
	public static JSONObject jsonCopy(Map<String, Object> paramsObject,String... keys) {
		JSONObject newparamsObject = new JSONObject(keys.length);
		for (String key : keys) {
			if(paramsObject.containsKey(key)){
				newparamsObject.put(key, paramsObject.get(key));
			}
		}
		return newparamsObject;
	}
	/**
	 * Round-trips the models through fastjson so each becomes a JSONObject and drops shardingCode
	 * from each. All rows are then sent under the collection name in a single onUpdate call.
	 */
	public static <T> void update(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session,List<T> models) {
		JSONArray modelArr=JSON.parseArray(JSON.toJSONString(models));
		for (Object object : modelArr) {
			JSONObject upJson=(JSONObject) object;
			// 分库健兼容
			if(upJson.containsKey("shardingCode")){
				upJson.remove("shardingCode");
			}
		}
		JSONObject paramObject=new JSONObject();
		paramObject.put(serviceImpl.getCollectionName(), modelArr);
		ServiceResponse resp=serviceImpl.onUpdate(session, paramObject);
		ServiceAssert.isSuccess(resp);
	}
	/**
	 * A single model is sent as the parameter object itself, not wrapped under the collection
	 * name.
	 */
	public static <T> void update(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session,T model) {
		JSONObject paramObject = JSON.parseObject(JSON.toJSONString(model));
		// 分库健兼容
		if(paramObject.containsKey("shardingCode")){
			paramObject.remove("shardingCode");
		}
		ServiceResponse resp = serviceImpl.onUpdate(session, paramObject);
		ServiceAssert.isSuccess(resp);
	}
	/**
	 * Unlike update, insert keeps shardingCode.
	 */
	public static <T> void insert(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session,T model) {
		JSONObject paramObject = JSON.parseObject(JSON.toJSONString(model));
		ServiceResponse resp = serviceImpl.onInsert(session, paramObject);
		ServiceAssert.isSuccess(resp);
	}
	/**
	 * Batch form: all models go under the collection name in one onInsert call.
	 */
	public static <T> void insert(JDBCCompomentServiceImpl<T> serviceImpl,ServiceSession session,List<T> models) {
		JSONArray modelArr=JSON.parseArray(JSON.toJSONString(models));
		JSONObject paramObject=new JSONObject();
		paramObject.put(serviceImpl.getCollectionName(), modelArr);
		ServiceResponse resp = serviceImpl.onInsert(session, paramObject);
		ServiceAssert.isSuccess(resp);
	}

    /**
     * desc: 去掉map中保存值为null或为空的key。
     */
    public static void mapRemoveNull(Map<String, Object> map) {
        // Removing through the iterator keeps the key-set iteration valid. Nested maps are pruned
        // first and dropped if nothing is left in them. Collections are dropped only when empty
        // and are not pruned inside. Other values go when Spring's StringUtils.isEmpty is true,
        // meaning null or an empty string, so 0 and false stay. Example:
        // {"a":null,"b":{"c":""},"d":[1]} ends as {"d":[1]}.
        Set<String> keys = map.keySet();
        Iterator<String> ite = keys.iterator();
        while (ite.hasNext()) {
            String key = ite.next();
            Object obj = map.get(key);
            if (obj instanceof Map) {
                mapRemoveNull((Map<String, Object>) obj);
                if (((Map<String, Object>) obj).isEmpty()) {
                    ite.remove();
                }
            } else if (obj instanceof Collection) {
                if (((Collection<Object>) obj).size() == 0) {
                    ite.remove();
                }
            } else {
                if (StringUtils.isEmpty(obj)) {
                    ite.remove();
                }
            }
        }
    }
    /**
     * desc: 拼接创建人信息
     */
    public static String getCreator(ServiceSession session) {
        // Example: user_code 001 and user_name admin give "[001]admin"; a null part prints as
        // "null".
        return String.format("[%s]%s", session.getUser_code(), session.getUser_name());
    }

}
