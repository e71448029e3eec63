/*
 * Abstract base for components that store beans of type X through an FMybatisTemplate, with X
 * resolved from the subclass's generic argument. The constructor stores the template, builds the
 * query helper, and registers verification, reference-query, reference-service and unique-key
 * plugins. Query methods delegate to that helper and default to the component's collection and
 * bean class. The on* overrides set the session context on the template and pass the shard state
 * to each call. Upserts try an update first and insert a row from onBeforeRowInsert when nothing
 * was updated and upsert is enabled.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.product.annotation.ReferQueryImpl;
import com.product.annotation.ReferServiceImpl;
import com.product.annotation.UniqueKeyImpl;
import com.product.annotation.VerificationImpl;
import com.product.exception.ServiceException;
import com.product.exception.ServiceRuntimeException;
import com.product.model.AbstractEntityBean;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.query.StorageQuery;
import com.product.query.TemplateQuery;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.SpringContext;
import com.product.util.TypeUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@SuppressWarnings("unchecked")
public abstract class JDBCCompomentServiceImpl<X> extends BaseCompomentServiceImpl<FMybatisTemplate, X> {
	@Autowired
	protected RestTemplate restTemplate;
	
	private FMybatisTemplate mybatisTemplate;
	/**
	 * When true, onUpsert and onUpsertd insert a new row if the update matched none.
	 */
	private boolean upsert = true;
	/**
	 * Passed unchanged as the last argument of every template call below; defaults to 0.
	 */
	private int mycatState = 0;
	
	@Override
	public FMybatisTemplate getTemplate(){
		return mybatisTemplate;
	}
	
	/**
	 * 设置是否使用分片链接
	 *
	 */
	public void setMycatState(int mycatState) {
		this.mycatState = mycatState;
	}

	public int getMycatState() {
		return mycatState;
	}
	
	/**
	 * Resolved for each instance from the concrete subclass's type argument. Field initialisers
	 * run before the constructor body, so the value is already set when plugins are registered. It
	 * is null if the subclass leaves X unresolved.
	 */
	@SuppressWarnings("rawtypes")
	final Class<X> beanClass = (Class) GenericTypeResolver.resolveTypeArgument(this.getClass(),
			JDBCCompomentServiceImpl.class);

	@Override
	protected Class<X> getBeanClass() {
		return beanClass;
	}
	
	
	
	//主子键字段
	protected String getMasterSlaveKey() throws IllegalArgumentException, IllegalAccessException {
		return getMasterSlaveKey(null);
	}
	
	/**
	 * Reads the static MASTER_SLAVE_KEY field by reflection from cl, or from the bean class when
	 * cl is null. onUpdateBean splits the value on commas.
	 */
	protected String getMasterSlaveKey(Class<?> cl) throws IllegalArgumentException, IllegalAccessException {
		
		return (String) AbstractEntityBean
				.fetchDeclaredField(cl==null ? getBeanClass() : cl, "MASTER_SLAVE_KEY").get(null);// 组件类主子键字段
	}
	
	
	
	
	protected TemplateQuery dataQuery;

	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are
	 * initialised.
	 */
	protected void onInitDataQuery(FMybatisTemplate mybatisTemplate) {
		dataQuery = StorageQuery.with(mybatisTemplate, getPlugins());
	}
	
	protected TemplateQuery getDataQuery() {
		return dataQuery;
	}
	


	/**
	 * Overloads without a collection name or class fall back to getCollectionName() and
	 * getBeanClass(); every variant ends in the query helper.
	 */
	@Override
	public X dataQueryFirst(ServiceSession session, Query query) {
		return dataQueryFirst(session, query, getCollectionName(), getBeanClass());
	}

	public X dataQueryFirst(ServiceSession session, JSONObject paramsObject) {
		return dataQueryFirst(session, paramsObject, getCollectionName(), getBeanClass());
	}

	public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject, Class<T> classzz) {
		return getDataQuery().queryFirst(session, paramsObject, getCollectionName(), classzz);
	}

	public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject, String collectionName,
			Class<T> classzz) {
		return getDataQuery().queryFirst(session, paramsObject, collectionName, classzz);
	}
	
	public <T> T dataQueryFirst(ServiceSession session, Query query, String collectionName,
			Class<T> classzz) {
		return getDataQuery().queryFirst(session, query, collectionName, classzz);
	}

	/**
	 * 查询方法
	 */
	public List<X> dataQuery(ServiceSession session, Query query) {
		return dataQuery(session, query, getCollectionName(), getBeanClass());
	}

	public List<X> dataQuery(ServiceSession session, JSONObject paramsObject) {
		return dataQuery(session, paramsObject, getCollectionName(), getBeanClass());
	}

	public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject, Class<T> classzz) {
		return getDataQuery().query(session, paramsObject, getCollectionName(), classzz);
	}

	public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject, String collectionName,
			Class<T> classzz) {
		return getDataQuery().query(session, paramsObject, collectionName, classzz);
	}
	
	public <T> List<T> dataQuery(ServiceSession session, Query query, String collectionName,
			Class<T> classzz) {
		return getDataQuery().query(session, query, collectionName, classzz);
	}
	
	

	/**
	 * 
	 * @param mybatisTemplate 数据源
	 * @param collectionName 集合名称
	 * 
	 */
	public JDBCCompomentServiceImpl(FMybatisTemplate mybatisTemplate, String collectionName, String keyfieldName) {
		super(collectionName, keyfieldName); // 继承父类的默认数据集合，这个从组件到表结构
		this.mybatisTemplate = mybatisTemplate;
		/** 初始化数据库查询操作 **/
		onInitDataQuery(this.mybatisTemplate);
        
		
		
		
		
		
		VerificationImpl newPlugin = new VerificationImpl() {

		};
		addPlugins(newPlugin);

		ReferQueryImpl<FMybatisTemplate> queryPlugin = new ReferQueryImpl<FMybatisTemplate>() {
			@Override
			protected FMybatisTemplate getTemplate() {
				return JDBCCompomentServiceImpl.this.getTemplate();
			}

			// The component's onAnnotationSet gets the first chance; a null result means it did
			// not handle the field, and the plugin's default runs.
			@Override
			public void onValueSet(Object targetObject, String fieldname, Object fieldValue) {
				Object response = JDBCCompomentServiceImpl.this.onAnnotationSet(targetObject, fieldname, fieldValue);
				if (response == null) {
					super.onValueSet(targetObject, fieldname, fieldValue);
				}
			}

			@Override
			public Object onValueGet(Object targetObject, String fieldname) {
				Object response = JDBCCompomentServiceImpl.this.onAnnotationGet(targetObject, fieldname);
				if (response == null) {
					response = super.onValueGet(targetObject, fieldname);
				}
				return response;
			}
		};
		addPlugins(queryPlugin);

		ReferServiceImpl<RestTemplate> referServicePlugin = new ReferServiceImpl<RestTemplate>() {
			@Override
			protected RestTemplate getTemplate() {
				// Reads the autowired field at call time, because field injection happens only
				// after the constructor has run.
				return JDBCCompomentServiceImpl.this.restTemplate;
			}

			@Override
			public void onValueSet(Object targetObject, String fieldname, Object fieldValue) {
				Object response = JDBCCompomentServiceImpl.this.onAnnotationSet(targetObject, fieldname, fieldValue);
				if (response == null) {
					super.onValueSet(targetObject, fieldname, fieldValue);
				}
			}

			@Override
			public Object onValueGet(Object targetObject, String fieldname) {
				Object response = JDBCCompomentServiceImpl.this.onAnnotationGet(targetObject, fieldname);
				if (response == null) {
					response = super.onValueGet(targetObject, fieldname);
				}
				return response;
			}
		};
		addPlugins(referServicePlugin);

		// 唯一行校验
		UniqueKeyImpl<FMybatisTemplate> uniquePlugin = new UniqueKeyImpl<FMybatisTemplate>() {
			@Override
			protected FMybatisTemplate getTemplate() {
				return JDBCCompomentServiceImpl.this.getTemplate();
			}
		};
		addPlugins(uniquePlugin);
	}

	/**
	 * Returns null by default, so every plugin falls back to its own handling; subclasses override
	 * this to intercept a field.
	 */
	public Object onAnnotationSet(Object targetObject, String fieldname, Object fieldValue) {
		return null;
	}

	public Object onAnnotationGet(Object targetObject, String fieldname) {
		return null;
	}

	public boolean isUpsert() {
		return upsert;
	}

	public void setUpsert(boolean upsert) {
		this.upsert = upsert;
	}

	@Override
	protected long onCount(ServiceSession session, FMybatisTemplate template, Query query, String collectionName) {
		template.onSetContext(session);
		System.out.println(query.toString());
		return template.count(query, collectionName, getMycatState());
	}

	@Override
	protected <T> List<T> onFind(ServiceSession session, FMybatisTemplate template, Query query, Class<T> entityClass,
			String collectionName) {
		template.onSetContext(session);
		return template.select(query, entityClass, collectionName, getMycatState());
	}

	protected <T> T onFindOne(ServiceSession session, FMybatisTemplate template, Query query, Class<T> entityClass,
			String collectionName) {
		template.onSetContext(session);
		return template.selectOne(query, entityClass, collectionName, getMycatState());
	}

	/**
	 * Builds the row to insert when an upsert updates no row
	 */
	protected abstract Document onBeforeRowInsert(Query query, Update update);

	/**
	 * Merges $set, then $setOnInsert, then the query's criteria into one document, so for a shared
	 * key the later source wins. For example, query {id:1} with $set {name:'a'} gives {name:'a',
	 * id:1}.
	 */
	protected Document onDefaultRowInsert(Query query, Update update) {
		Document dbInsert = new Document();
		Document dbUpdateObject = update.getUpdateObject();
		Object oDataSet = dbUpdateObject.get("$set");
		Object oDataInsert = dbUpdateObject.get("$setOnInsert");
		if (oDataSet != null && oDataSet instanceof Document) {
			dbInsert.putAll((Document) oDataSet);
		}
		if (oDataInsert != null && oDataInsert instanceof Document) {
			dbInsert.putAll((Document) oDataInsert);
		}
		dbInsert.putAll(query.getQueryObject());
		return dbInsert;
	}

	@Override
	protected int onUpsertd(ServiceSession session, FMybatisTemplate template, Query query, Update update,
			String collectionName) {
		template.onSetContext(session);
		int n = template.update(query, update, collectionName, getMycatState());
		// n <= 0 means no row was updated; only then, and only with upsert on, a row is inserted
		// and the insert count is returned instead.
		if (n <= 0 && isUpsert()) {
			Document dbInsert = onBeforeRowInsert(query, update);
			n = template.insert(dbInsert, collectionName, getMycatState());
		}
		return n;
	}

	@Override
	protected void onUpsert(ServiceSession session, FMybatisTemplate template, Query query, Update update,
			String collectionName) {
		template.onSetContext(session);
		int n = template.update(query, update, collectionName, getMycatState());
		if (n <= 0 && isUpsert()) {
			Document dbInsert = onBeforeRowInsert(query, update);
			template.insert(dbInsert, collectionName, getMycatState());
		}
	}

	@Override
	protected int onUpdate(ServiceSession session, FMybatisTemplate template, Query query, Update update,
			String collectionName) {
		template.onSetContext(session);
		return template.update(query, update, collectionName, getMycatState());
	}

	@Override
	protected void onInsert(ServiceSession session, FMybatisTemplate template, JSONObject dataRow,
			String collectionName) {
		template.onSetContext(session);
		template.insert(dataRow, collectionName, getMycatState());
	}

	@Override
	protected int onInsertd(ServiceSession session, FMybatisTemplate template, JSONObject dataRow,
			String collectionName) {
		template.onSetContext(session);
		return template.insert(dataRow, collectionName, getMycatState());
	}

	@Override
	protected int onRemoved(ServiceSession session, FMybatisTemplate template, Query query, String collectionName) {
		template.onSetContext(session);
		return template.delete(query, collectionName, getMycatState());
	}

	@Override
	protected void onRemove(ServiceSession session, FMybatisTemplate template, Query query, String collectionName) {
		template.onSetContext(session);
		template.delete(query, collectionName, getMycatState());
	}

	protected X getBeanById(ServiceSession session, FMybatisTemplate template, JSONObject paramsObject)
			throws Exception {
		// The key field must be present, otherwise ServiceException 10005 is thrown; the lookup is
		// also limited to the session's ent_id in the column named by getEntname().
		if (!paramsObject.containsKey(getKeyfieldName())) {
			throw new ServiceException("10005", "dependency {0} is illegal key", getKeyfieldName());
		}
		Criteria criteria = Criteria.where(getKeyfieldName()).is(paramsObject.get(getKeyfieldName())).and(getEntname())
				.is(session.getEnt_id());
		Query query = new Query(criteria);
		return template.selectOne(query, getBeanClass(), getCollectionName(), getMycatState());
	}
	
	@Override
	public String onBeforeExportData(String params) throws Exception {
		// Finds the tagurl record for the given tag, appends the caller's token to its url as a
		// token parameter, and adds tname. If there is no record or the url is empty, the export
		// fails with an exception.
		JSONObject jsonparam=JSONObject.parseObject(params);
		
		String tag=jsonparam.getString("tag");
		String token=jsonparam.getString("token");
		Criteria criteria=Criteria.where("tag").is(tag);
		Query query=new Query(criteria);
		Map<String,Object> tagUrlMap=(Map<String, Object>) getTemplate().selectOne(query, Map.class, "tagurl", getMycatState());
	
		if(tagUrlMap!=null&&!StringUtils.isEmpty(tagUrlMap.get("url"))) {
			jsonparam.put("url", tagUrlMap.get("url")+"&token="+token);
			jsonparam.put("tname", tagUrlMap.get("tname"));
		}  else {
			throw new Exception("导出文件失败：没有配置导出标签对应的url！");
		}
			
		return jsonparam.toJSONString();

	}
	
	/**
	 * These bean overloads convert the bean with TypeUtils.toJSONObj(bean, false) and call the
	 * JSONObject versions.
	 */
	public ServiceResponse onUpdate(ServiceSession session, X bean) {
		JSONObject jsonparam = TypeUtils.toJSONObj(bean, false);
		
		return this.onUpdate(session, jsonparam);
	}
	
	public ServiceResponse onInsert(ServiceSession session, X bean) {
		JSONObject jsonparam = TypeUtils.toJSONObj(bean, false);
		
		return this.onInsert(session, jsonparam);
	}
	
	public ServiceResponse onDelete(ServiceSession session, X bean) {
		JSONObject jsonparam = TypeUtils.toJSONObj(bean, false);
		
		return this.onDelete(session, jsonparam);
	}

	
	public int onUpdateBean(X bean) {
		return onUpdateBean(bean,null);
	}
	
	/**
	 * When keys is null, every declared field of the bean class becomes a candidate, which the
	 * template gathers as a comma-joined string. The entity column, the key field and each
	 * master-slave key are then removed so the update never overwrites them; a missing
	 * MASTER_SLAVE_KEY is ignored.
	 */
	public int onUpdateBean(X bean, Set<String> keys) {
		if(keys==null) {
			keys=new HashSet<String>();
			StringBuffer sb = new StringBuffer();
			mybatisTemplate.fetchAllDeclaredField(beanClass, sb);
			String[] ss = sb.toString().split(",");
			for (int i = 0; i < ss.length; i++) {
				keys.add(ss[i]);

			}
		}
		
	
		String idKey=getKeyfieldName();
		if(keys.contains(getEntname())) {
			keys.remove(getEntname());
			
		}
		if(keys.contains(idKey)) {
			keys.remove(idKey);
		}
		try {
			String masterSlaveKey = getMasterSlaveKey(this.beanClass); // 子键
			String[] slaveKeys = masterSlaveKey.split(",");
			for (int i = 0; i < slaveKeys.length; i++) {
				if (keys.contains(slaveKeys[i])) {
					keys.remove(slaveKeys[i]);
				}
			}
		} catch (Exception e) {
			// 没有主子键字段时不做处理
		}
		
		Update upt=createUpdateFormBean(bean,keys);
		
		JSONObject json = TypeUtils.toJSONObj(bean, false);
		// The update matches on the key field alone, so an empty key value aborts with
		// ServiceRuntimeException.
		if(StringUtils.isEmpty(json.get(idKey))) {
			throw new ServiceRuntimeException("更新失败，未传入主键");
			
		} 
		Criteria criteria=Criteria.where(idKey).is(json.get(idKey));
		Query query=new Query(criteria);
		return doUpdate(SpringContext.getSession(), getTemplate(), query, upt, null);
		
	}
	
	public Update createUpdateFormBean(Object bean,Set<String> keys) {
		JSONObject params = TypeUtils.toJSONObj(bean, false);
		Update upt = new Update();
		for (String key : keys) {
			AbstractEntityBean
					.fetchDeclaredField(bean.getClass(), key);

			// Transience is checked against getBeanClass(), not the runtime class of bean; each
			// remaining key is added to the Update by onAssistMap.
			if (AbstractEntityBean.isTransientField(getBeanClass(), key)) {
				continue;
			}
			onAssistMap(upt, params, key);
		}
		return upt;
	}
	
	
}
