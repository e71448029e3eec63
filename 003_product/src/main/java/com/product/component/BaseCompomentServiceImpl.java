/*
 * Generic create, read, update and delete service that turns JSON request objects into Spring Data
 * MongoDB Query and Update objects and passes them, with the collection name and a template of
 * type X, to abstract storage hooks that subclasses implement. A query scopes the request to the
 * session's entity id, builds criteria through the convert handler, counts matches, then applies
 * paging, sort and projection, loads rows, runs the plugins and converts the key to a string.
 * Insert, update and delete each accept either one row or an array stored under the
 * collection-name key; each row is scoped by entity id, gets its key cast to Long, passes through
 * the plugins and is written, and the optional operation log records it. Save routes rows to these
 * methods by their _flag value. The collection name, key field name, entity field name, plugins
 * and convert handler are instance state set during construction and read by every request.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.product.annotation.NotField;
import com.product.annotation.ReferQuery;
import com.product.component.params.OriginalQueryConvert;
import com.product.model.AbstractEntityBean;
import com.product.model.BeanConstant;
import com.product.model.RowMap;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.service.AnnotationService;
import com.product.service.OperationFlag;
import com.product.service.QueryConvertHandler;
import com.product.util.FileProcessorUtils;
import com.product.util.TypeUtils;
import com.product.util.UniqueID;
import com.shiji.core.annotation.CreateTime;
import com.shiji.core.annotation.Creator;
import com.shiji.core.annotation.Editor;
import com.shiji.core.annotation.ModifyTime;
import com.shiji.core.service.BaseCompomentHandler;
import com.shiji.core.service.OpLogService;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriTemplate;

/**
 * 该类集成Service抽象方法和基础服务抽象类
 * 完成构造QueryModel持久设置。
 * 
 * @param <X>
 *            持久化模板类型
 * @param <Y>
 *            Model数据类型
 */
public abstract class BaseCompomentServiceImpl<X, Y> extends BaseServiceImpl<Y> implements BaseCompomentHandler {

	private static final Logger log = LoggerFactory.getLogger(BaseCompomentServiceImpl.class);
	/**
	 * 持久对象
	 */
	private String collectionName;

	/**
	 * 使用主键ID参数名
	 */
	private String keyfieldName;

	/**
	 * 是否使用逻辑隔离字段标识
	 */
	private boolean useEntID = true;

	/**
	 * When true, a request without the entity field gets the session's entity id: it is added to
	 * query, insert and delete params and used as an update criterion. On update it also gates the
	 * check that a supplied entity id matches the session.
	 */
	private boolean containEntId = true;

	/**
	 * 逻辑隔离参数字段
	 */
	private String entname = "entId";

	/**
	 * 强制返回模型分装
	 */
	private boolean queryBean = false;

	private boolean isQueryBean() {
		return queryBean;
	}

	/**
	 * 强制返回模型分装
	 * 
	 * @param flag
	 */
	public void setQueryforceBean(boolean flag) {
		// When set, onQueryCallback replaces the row maps in the response with a List<Y> built
		// from the bean class by TypeUtils.getList.
		this.queryBean = flag;
	}

	/**
	 * Run in list order. After a query a plugin's exception is printed and skipped. Before an
	 * insert, update or delete the exception ends the request with a failure response.
	 */
	protected List<AnnotationService> plugins;

	/**
	 * Its onConvert turns the request params, minus the reserved keys, into criteria, and
	 * baseCreateQuery combines them into the Query. onInitConvert sets it in the constructor, and
	 * onQueryCallback needs it to be non-null.
	 */
	protected QueryConvertHandler convertHandler;

	/**
	 * Optional; when no bean is present, no operation log is written by any method.
	 */
	@Autowired(required = false)
	private OpLogService opLogService;

	/**
	 * 插件列表
	 * 
	 * @return
	 */
	public List<AnnotationService> getPlugins() {
		// Created on first use so addPlugins works even if setPlugins was never called;
		// setPlugins(null) brings back this lazy creation.
		if (plugins == null) {
			plugins = new ArrayList<AnnotationService>();
		}
		return plugins;
	}

	/**
	 * 设置插件
	 * 
	 * @param plugins
	 */
	public void setPlugins(List<AnnotationService> plugins) {
		this.plugins = plugins;
	}

	/**
	 * 添加插件
	 * 
	 * @param plugin
	 */
	public void addPlugins(AnnotationService plugin) {
		// Appends, so plugins run in the order they were added.
		this.getPlugins().add(plugin);
	}

	/**
	 * 获取是否使用逻辑隔离字段标识
	 * 
	 * @return
	 */
	public boolean isUseEntID() {
		return useEntID;
	}

	/**
	 * 设置标识
	 * 
	 * @param useEntID
	 */
	public void setUseEntID(boolean useEntID) {
		this.useEntID = useEntID;
		// Every entity check reads the request key and filters the document field through
		// getEntname, so this switch changes both of them: true uses "entId" and false uses
		// "ent_id".
		if (this.isUseEntID()) {
			entname = "entId";
		} else {
			entname = "ent_id";
		}
	}

	public void setContainEntId(boolean containEntId) {
		this.containEntId = containEntId;
	}

	public String getEntname() {
		return entname;
	}

	/**
	 * 获取collection名称
	 * 
	 * @return
	 */
	public String getCollectionName() {
		return collectionName;
	}

	/**
	 * 设置collection
	 * 
	 * @param collectionName
	 */
	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	/**
	 * 获取主键参数名
	 * 
	 * @return
	 */
	public String getKeyfieldName() {
		return keyfieldName;
	}

	/**
	 * 设置主键参数名
	 * 
	 * @param keyfieldName
	 */
	public void setKeyfieldName(String keyfieldName) {
		this.keyfieldName = keyfieldName;
	}

	/**
	 * 业务审计标识
	 * 
	 * @return
	 */
	public String getBusinessIdentify() {
		// Empty by default; subclasses may return their own value.
		return "";
	}

	public QueryConvertHandler getConvertHandler() {
		return convertHandler;
	}

	/**
	 * 设置转换器
	 * 
	 * @return
	 */
	public void setConvertHandler(QueryConvertHandler convertHandler) {
		this.convertHandler = convertHandler;
	}

	/**
	 * <p>
	 * 设置默认转换插件。可以重写。
	 * </p>
	 * 
	 */
	protected void onInitConvert() {

		// Runs inside the superclass constructor, so an override executes before the subclass's
		// own field initializers have run and must not depend on them.
		setConvertHandler(new OriginalQueryConvert());
	}

	/**
	 * 基本构造
	 * 
	 * @param collectionName
	 * @param keyfieldName
	 */
	public BaseCompomentServiceImpl(String collectionName, String keyfieldName) {
		// Both names are set before onInitConvert so an overriding converter setup can already
		// read them.
		this.setCollectionName(collectionName);
		this.setKeyfieldName(keyfieldName);

		// 初始化默认转换器
		onInitConvert();
	}

	/**
	 * Fetched once per request and handed to every storage hook that request calls.
	 */
	protected abstract X getTemplate();

	// MongoDB间接接口

	protected abstract long onCount(ServiceSession session, X template, Query query, String collectionName);

	/**
	 * Returns the rows matched by the query, mapped to beanType; onQueryCallback asks for RowMap.
	 */
	protected abstract <T> List<T> onFind(ServiceSession session, X template, Query query, Class<T> beanType,
			String collectionName);

	protected abstract void onUpsert(ServiceSession session, X template, Query query, Update update,
			String collectionName);

	/**
	 * Its return value is treated as the number of affected documents by doUpdate and the update
	 * methods.
	 */
	protected abstract int onUpsertd(ServiceSession session, X template, Query query, Update update,
			String collectionName);

	protected abstract void onInsert(ServiceSession session, X template, JSONObject dataRow, String collectionName);

	/**
	 * Its return value is treated as the number of inserted documents; zero or less counts as a
	 * failed insert.
	 */
	protected abstract int onInsertd(ServiceSession session, X template, JSONObject dataRow, String collectionName);

	protected abstract void onRemove(ServiceSession session, X template, Query query, String collectionName);

	/**
	 * Its return value is treated as the number of removed documents; zero or less counts as a
	 * failed delete.
	 */
	protected abstract int onRemoved(ServiceSession session, X template, Query query, String collectionName);

	protected abstract int onUpdate(ServiceSession session, X template, Query query, Update update,
			String collectionName);

	private String getModelFlag(JSONObject dataRow) {
		if (dataRow.containsKey("_flag")) {
			return dataRow.getString("_flag");
		}
		return "#";
	}

	/**
	 * 初始化Model
	 * 
	 * @param session
	 * @param dataRow
	 * @param flag
	 */
	protected void initModel(ServiceSession session, JSONObject dataRow, OperationFlag flag) {
		// 获取class所有字段(包括父类)
		List<Field> fieldList = new ArrayList<>();
		// Walks up to Object so annotated audit fields declared in superclasses of the bean are
		// found as well.
		Class<?> tempClass = getBeanClass();
		while (tempClass != null) {// 当父类为null的时候说明到达了最上层的父类(Object类).
			fieldList.addAll(Arrays.asList(tempClass.getDeclaredFields()));
			tempClass = tempClass.getSuperclass(); // 得到父类,然后赋给自己
		}

		// The else-if chain means only the first audit annotation on a field counts. Creator and
		// CreateTime are set on Insert or All, or on None when _flag is I; Editor and ModifyTime
		// are also set on Update, or on None when _flag is U or I. For example, with flag Update a
		// @Creator field is left alone while an @Editor field gets the session's user code.
		for (Field field : fieldList) {
			Object value = null;
			boolean assignFlag = false;
			if (field.isAnnotationPresent(Creator.class)) {
				if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.All)) {
					value = session.getUser_code();
					assignFlag = true;
				} else if (flag.equals(OperationFlag.None)) {
					if ("I".equalsIgnoreCase(getModelFlag(dataRow))) {
						value = session.getUser_code();
						assignFlag = true;
					}
				}
			} else if (field.isAnnotationPresent(CreateTime.class)) {
				if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.All)) {
					value = new java.util.Date();
					assignFlag = true;
				} else if (flag.equals(OperationFlag.None)) {
					if ("I".equalsIgnoreCase(getModelFlag(dataRow))) {
						value = new java.util.Date();
						assignFlag = true;
					}
				}
			} else if (field.isAnnotationPresent(Editor.class)) {
				if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.Update) || flag.equals(OperationFlag.All)) {
					value = session.getUser_code();
					assignFlag = true;
				} else if (flag.equals(OperationFlag.None)) {
					if ("U".equalsIgnoreCase(getModelFlag(dataRow)) || "I".equalsIgnoreCase(getModelFlag(dataRow))) {
						value = session.getUser_code();
						assignFlag = true;
					}
				}
			} else if (field.isAnnotationPresent(ModifyTime.class)) {
				if (flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.Update) || flag.equals(OperationFlag.All)) {
					value = new java.util.Date();
					assignFlag = true;
				} else if (flag.equals(OperationFlag.None)) {
					if ("U".equalsIgnoreCase(getModelFlag(dataRow)) || "I".equalsIgnoreCase(getModelFlag(dataRow))) {
						value = new java.util.Date();
						assignFlag = true;
					}
				}
			}

			// Only stamped fields are written, under the Java field name, and they overwrite any
			// value the client sent; all other keys stay unchanged.
			if (assignFlag) {
				dataRow.put(field.getName(), value);
			}
		}
	}

	protected void onBeforeQuery(ServiceSession session, Criteria criteria) {

	}

	/**
	 * 对查询返回结果的最后处理。循环调用onRowAfterQuery各行转换方法
	 * 
	 * @param dataList
	 * @param keyfieldName
	 */
	protected void onAfterQuery(List<RowMap> dataList, String keyfieldName) {

		// Called after the afterQuery plugins; subclasses can override onRowAfterQuery to change
		// each row.
		for (RowMap dataMap : dataList) {
			onRowAfterQuery(dataMap, keyfieldName);
		}
	}

	/**
	 * 校验请求参数的企业ID与登录企业ID是否一致
	 * 
	 * @param session
	 * @param params
	 * @throws Exception
	 */
	protected void onDifferentWarning(ServiceSession session, JSONObject params) throws Exception {

		// Only runs when the params carry the entity field; the value is read as a long, so "200"
		// and 200 compare the same way. For example, session ent 100 with entId 200 throws, and
		// the message contains both ids.
		if (params != null && params.containsKey(this.getEntname())) {
			// 如果有ent_id要求二者一致
			long paramsEntID = params.getLongValue(this.getEntname());
			if (session.getEnt_id() != paramsEntID) {
				throw new Exception(String.format("请求参数的企业ID【%1$d】和登录企业ID【%2$d】不一致！", paramsEntID, session.getEnt_id()));
			}

		}
	}

	/**
	 * 请求进入Service的设置方法
	 * 
	 * @param session
	 * @param params
	 * @throws Exception
	 */
	protected void onQueryForEntID(ServiceSession session, JSONObject params) throws Exception {

		// The value is replaced with the session's id, so later criteria use the session value and
		// its type.
		onDifferentWarning(session, params);
		// 将ent_id置为session
		params.put(this.getEntname(), session.getEnt_id());
	}

	/**
	 * 对查询返回结果的每行处理
	 * <p>
	 * 各平台的返回标识ID为String型。所存储的内部ID为Long型。在返回给前端是需进行类型转换
	 * </p>
	 * 
	 * @param dataMap
	 * @param keyfieldName
	 */
	protected void onRowAfterQuery(RowMap dataMap, String keyfieldName) {
		// 设置前端ID为String类型
		if (dataMap.containsKey(keyfieldName)) {
			// Rows without the key field are left as they are; a key such as 123L is returned as
			// its string form.
			dataMap.put(keyfieldName, TypeUtils.castToString(dataMap.get(keyfieldName)));
		}
	}

	/**
	 * 构造查询参数
	 * 
	 * @param criteria
	 * @param keyName
	 * @param keyValue
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected Criteria onParseParamsOne(Criteria criteria, String keyName, Object keyValue) {

		// 目前仅支持单条件的多关系查询
		if (keyValue instanceof Map<?, ?>) {
			// Operator keys are matched case-insensitively, and a key matching none of the
			// branches below is ignored. For example, {"$gte":1,"$lt":5} on age gives age >= 1 and
			// age < 5.
			Map<String, Object> paramsMap = (Map<String, Object>) keyValue;
			Set<String> keySet = paramsMap.keySet();
			List<Criteria> criteriaList = new ArrayList<Criteria>();
			for (String subKey : keySet) {
				Object subValue = paramsMap.get(subKey);
				if ("$gt".equalsIgnoreCase(subKey) || ">".equalsIgnoreCase(subKey)) {
					Criteria criteriaMap = Criteria.where(keyName).gt(subValue);
					criteriaList.add(criteriaMap);
				} else if ("$gte".equalsIgnoreCase(subKey) || ">=".equalsIgnoreCase(subKey)) {
					Criteria criteriaMap = Criteria.where(keyName).gte(subValue);
					criteriaList.add(criteriaMap);
				} else if ("$lt".equalsIgnoreCase(subKey) || "<".equalsIgnoreCase(subKey)) {
					Criteria criteriaMap = Criteria.where(keyName).lt(subValue);
					criteriaList.add(criteriaMap);
				} else if ("$lte".equalsIgnoreCase(subKey) || "<=".equalsIgnoreCase(subKey)) {
					Criteria criteriaMap = Criteria.where(keyName).lte(subValue);
					criteriaList.add(criteriaMap);
				} else if ("$ne".equalsIgnoreCase(subKey) || "!=".equalsIgnoreCase(subKey) || "<>".equalsIgnoreCase(subKey)) {
					Criteria criteriaMap = null;

					// The value "$null" under a not-equal operator means "field is not null";
					// subValue must not be null here, since toString is called on it.
					if ("$null".equalsIgnoreCase(subValue.toString())) {
						criteriaMap = Criteria.where(keyName).ne(null);
					} else {
						criteriaMap = Criteria.where(keyName).ne(subValue);
					}
					criteriaList.add(criteriaMap);
				} else if ("$like".equalsIgnoreCase(subKey) || "like".equalsIgnoreCase(subKey)) {
					// The pattern is not anchored, so it matches a substring; metacharacters are
					// escaped first, so "a.b" matches only the literal text a.b.
					Criteria criteriaMap = Criteria.where(keyName).regex(escapeExprSpecialWord(subValue.toString()));
					criteriaList.add(criteriaMap);
				} else if ("$in".equalsIgnoreCase(subKey) || "in".equalsIgnoreCase(subKey)) {
					// 保证值是数组
					Object[] values = null;
					// A JSON array is used element by element; any other value is split on commas,
					// so "1,2" becomes the strings "1" and "2".
					if (subValue instanceof JSONArray) {
						JSONArray paramsArray = (JSONArray) subValue;
						values = paramsArray.toArray();
					} else {
						values = subValue.toString().split(",");
					}
					Criteria criteriaMap = Criteria.where(keyName).in(values);
					criteriaList.add(criteriaMap);
				}
			}

			// 如果原来criteria=null，设置为andOperator所有
			if (criteria == null) {
				if (criteriaList.size() > 0) {
					Criteria[] c = new Criteria[criteriaList.size()];
					criteria = new Criteria().andOperator(criteriaList.toArray(c));
				}
			} else {
				// 如果原来criteria不为null，追加andOperator所有
				if (criteriaList.size() > 0) {
					Criteria[] c = new Criteria[criteriaList.size()];
					criteria.andOperator(criteriaList.toArray(c));
				}
			}
		} else if (keyValue instanceof JSONArray) {
			// A JSON array value becomes an in condition over its elements as they are.
			JSONArray json = (JSONArray) keyValue;
			Object[] values = new Object[json.size()];
			for (int i = 0; i < json.size(); i++) {
				values[i] = json.get(i);
			}

			// 如果原来criteria=null，设置criteria
			if (criteria == null) {
				criteria = Criteria.where(keyName).in(values);
			} else {
				criteria.and(keyName).in(values);

			}
		} else {
			// 参数多值以逗号分隔
			// 如果原来criteria=null，设置criteria
			if (criteria == null) {
				// A string with a comma becomes an in over its parts, kept as strings; with one
				// part, the original value is matched with is. Non-string values are always
				// matched with is.
				if (keyValue instanceof String) {
					Object[] values = keyValue.toString().split(",");
					if (values.length > 1) {
						criteria = Criteria.where(keyName).in(values);
					} else {
						criteria = Criteria.where(keyName).is(keyValue);
					}
				} else {
					criteria = Criteria.where(keyName).is(keyValue);
				}
			} else {
				if (keyValue instanceof String) {
					Object[] values = keyValue.toString().split(",");
					if (values.length > 1) {
						criteria.and(keyName).in(values);
					} else {
						criteria.and(keyName).is(keyValue);
					}
				} else {
					criteria.and(keyName).is(keyValue);
				}
			}

		}

		return criteria;
	}

	/**
	 * <b>function:</b>替换指定关键字中的特殊字符串<br>
	 * 
	 * @param keyword 关键字
	 * @return 符转义后的关键字
	 */
	public static String escapeExprSpecialWord(String keyword) {
		// The backslash is first in the array, so the backslashes inserted for the later
		// characters are not escaped again; for example "a+b" becomes "a\+b". Null or empty input
		// is returned unchanged.
		if (!StringUtils.isEmpty(keyword)) {
			String[] fbsArr = { "\\", "$", "(", ")", "*", "+", ".", "[", "]", "?", "^", "{", "}", "|" };
			for (String key : fbsArr) {
				if (keyword.contains(key)) {
					keyword = keyword.replace(key, "\\" + key);
				}
			}
		}
		return keyword;
	}

	@Override
	public ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject, Boolean trimBlankValueFlag) {
		// The Boolean is unboxed, so a null flag throws; when true,
		// QueryBlankValuePreFilter.trimBlankValue processes the params before the query.
		if (trimBlankValueFlag) {
			paramsObject = QueryBlankValuePreFilter.getInstance().trimBlankValue(paramsObject);
		}
		return onQueryCallback(session, paramsObject, null);
	}

	public ServiceResponse onQueryWithHint(ServiceSession session, JSONObject paramsObject, Boolean BeanFalg) {
		if (BeanFalg) {
			Field[] fields = this.beanClass.getDeclaredFields();
			StringBuffer fieldValue = new StringBuffer();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if (field.isAnnotationPresent(ReferQuery.class)||field.isAnnotationPresent(NotField.class)) {
					continue;
				}
				if (i == fields.length - 1) {
					fieldValue.append(fields[i].getName());
				} else {
					fieldValue.append(fields[i].getName()).append(",");
				}
			}
			paramsObject.put("fields", fieldValue);
			// 判断提示字段中是否包含排序字段
			if (paramsObject.containsKey("order_field")) {
				removeOrderFld(paramsObject, fields);
			}
		}

		// Always runs with blank-value trimming on.
		return onQuery(session, paramsObject, true);
	}

	/**
	 * 以逗号为切分规则
	 * 
	 * @param source
	 * @return
	 */
	private List<String> onSplit(String source) {
		// Guava's Splitter keeps empty parts, unlike String.split, which drops trailing ones, so
		// positions stay aligned between order_field and order_direction: "a,,b" gives
		// ["a","","b"]. Null or empty input gives an empty list.
		List<String> responseList = new ArrayList<>();
		if (org.apache.commons.lang3.StringUtils.isEmpty(source)) {
			return responseList;
		}
		Iterator<String> iterator = Splitter.on(",").split(source).iterator();
		while (iterator.hasNext()) {
			responseList.add(iterator.next());
		}
		return responseList;
	}

	/**
	 * 去除前端排序字段中非表属性字段
	 * 
	 * @param paramsObject 排序参数
	 * @param fields 对应当前类的属性集合
	 */
	private void removeOrderFld(JSONObject paramsObject, Field[] fields) {
		// Rebuilds order_field and order_direction so each field keeps the direction at the same
		// position, then removes fields that are not stored.
		if (paramsObject.containsKey("order_field") && !StringUtils.isEmpty("order_field")) {
			// 未纠正前排序字段集合
			List<String> fld_list = onSplit(paramsObject.getString("order_field"));
			// ASC DESC
			List<String> sort_list = new ArrayList<>();
			// Directions are optional; without them every field falls back to ascending below.
			if (paramsObject.containsKey("order_direction") && !StringUtils.isEmpty(paramsObject.get("order_direction"))) {
				sort_list = onSplit(paramsObject.getString("order_direction"));
			}
			// 存储纠正后的排序数据 同时保证字段和ASC/DESC一一对应
			Map<String, String> map = new LinkedHashMap<>();
			int fld_size = fld_list.size();
			int sort_size = sort_list.size();
			// Empty field entries are skipped. A direction at the same index is trimmed, and a
			// blank one becomes "ASC"; a missing one becomes "asc". For example, "name,code" with
			// "desc" gives name:desc, code:asc. The LinkedHashMap keeps request order; a repeated
			// field keeps its first position and its last direction.
			for (int i = 0; i < fld_size; i++) {
				if (!StringUtils.isEmpty(fld_list.get(i))) {
					// 结合实际业务 有可能只传递了排序字段而没有明确指定ASC,DESC,因此对该情况进行输入数据的纠正
					if (sort_size > i && !StringUtils.isEmpty(fld_list.get(i).trim())) {
						String sortFlag = StringUtils.isEmpty(sort_list.get(i).trim()) ? "ASC" : sort_list.get(i).trim();
						map.put(fld_list.get(i), sortFlag);
					}else {
						map.put(fld_list.get(i),"asc");
					} 
				}
			}

			// map判断排序字段中是否包含非entity属性字段
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if (field.isAnnotationPresent(ReferQuery.class)||field.isAnnotationPresent(NotField.class)) {
					if (map.containsKey(field.getName())) {
						map.remove(field.getName());
					}
				}
			}

			// 判断map中是否有数据 注意现在map的key为排序字段,value为ASC,DESC;
			if (map.isEmpty()) {// 排序字段中所有字段均被移除,则保持与原有方式一致
				paramsObject.remove("order_field");
				paramsObject.remove("order_direction");
			} else {
				// 重新设置排序字段
				StringBuffer orderfield = new StringBuffer();
				StringBuffer orderSort = new StringBuffer();
				for (Map.Entry<String, String> entry : map.entrySet()) {
					String mapKey = entry.getKey();
					String mapValue = entry.getValue();
					System.out.println(mapKey + ":" + mapValue);
					orderfield.append(mapKey).append(",");
					orderSort.append(mapValue).append(",");
				}
				// 删除最后一个逗号
				orderfield.deleteCharAt(orderfield.length() - 1);
				orderSort.deleteCharAt(orderSort.length() - 1);
				paramsObject.put("order_field", orderfield.toString());
				paramsObject.put("order_direction", orderSort.toString());
			}
		}
	}

	/**
	 * 查询方法
	 * 
	 * @param session
	 * @param paramsObject 请求参数
	 * @return
	 */
	@Override
	public ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject) {

		// Same as the flagged overload with blank-value trimming on.
		return onQuery(session, paramsObject, true);
	}

	/**
	 * 查询方法
	 * 
	 * @param 标记是否要加载插件
	 * @return
	 */
	@Override
	public ServiceResponse onQuery(boolean searchPluginFlag, ServiceSession session, JSONObject paramsObject) {
		// onQueryCallback checks only whether this key is present, so any stored value turns off
		// the afterQuery plugins.
		if (!searchPluginFlag) paramsObject.put("searchPluginFlag", false);
		return onQuery(session, paramsObject, true);
	}

	/**
	 * 查询回调方法，可以加入接口回调的方式设置对象的扩展。
	 * <p>
	 * 例如：设置a距b接口而被更改的对象字段，在查询完成后，读取b中信息
	 * </p>
	 * <p>
	 * <b>function:</b>
	 * </p>
	 * <p>
	 * <b>注意：可以重写。</b>
	 * </p>
	 * 
	 * @param session 登陆会话
	 * @param paramsObject 参数JSONObject格式
	 * @param callback 回调接口
	 * @return
	 */
	@Override
	public ServiceResponse onQueryCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {
		// Returns code 50001 with a null session.
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}

		// Spring's isEmpty(Object) is true only for null or an empty String, so an empty
		// JSONObject goes on to be processed.
		if (StringUtils.isEmpty(paramsObject)) {
			return ServiceResponse.buildFailure(session, "50003");
		}

		X template = getTemplate();
		/**
		 * 设置系统保留字段
		 */
		Map<String, Integer> keyMap = new HashMap<>();
		// Paging, sort and projection keys are excluded from the criteria the converter builds.
		keyMap.put("fields", 1);
		keyMap.put("order_field", 1);
		keyMap.put("order_direction", 1);
		keyMap.put("page_no", 1);
		keyMap.put("page_size", 1);

		// A supplied entity id must match the session and is then replaced by it (failure code
		// 10000); otherwise the session id is added when containEntId is set.
		if (paramsObject.containsKey(this.getEntname())) {

			try {
				this.onQueryForEntID(session, paramsObject);
			} catch (Exception e) {
				return ServiceResponse.buildFailure(session, "10000", e.getMessage());
			}
		} else if (this.containEntId) {
			// 未指定ent_id的情况下创建
			paramsObject.put(this.getEntname(), session.getEnt_id());
		}

		// 检查主键是否Null
		String keyfieldName = this.getKeyfieldName();
		// A Long key is cast to Long again; a Map key, which holds operator conditions, is removed
		// from the excluded set so the converter treats it as a condition.
		if (paramsObject.containsKey(keyfieldName)) {
			Object keyValue = paramsObject.get(keyfieldName);

			if (keyValue != null) {
				if (keyValue instanceof Long) {
					paramsObject.put(keyfieldName, TypeUtils.castToLong(paramsObject.get(keyfieldName)));
				} else if (keyValue instanceof Map<?, ?>) {
					// 如果主键条件参数多关系
					keyMap.remove(keyfieldName);
				}
			}
		}

		// 调用插件
		List<Criteria> criteriaList = convertHandler.onConvert(paramsObject, keyMap, getBeanClass());
		// 设置Query条件
		Query query = new Query();
		// Merges the converted criteria into the Query before the count, so total_results and the
		// page apply the same filter.
		query = convertHandler.baseCreateQuery(query, criteriaList);

		String collectionName = this.getCollectionName();
		// Counted before paging is applied, so total_results is the full number of matches, not
		// the page length.
		long rowCount = onCount(session, template, query, collectionName);
		JSONObject response = new JSONObject();
		response.put("total_results", rowCount);
		// The total is stored first; rowCount is then set to 1, so the branch below that loads
		// rows runs whatever the count was.
		rowCount = 1L;

		if (rowCount > 0) {
			// 排序字段
			Sort order = null;

			// 获取分页数据
			Integer pageno = BeanConstant.QueryPage.DEFAULT_PAGENO;
			// Defaults come from BeanConstant.QueryPage and are used as given when the client
			// sends no paging.
			Integer pageSize = BeanConstant.QueryPage.DEFAULT_PAGESIZE;
			// page_no is 1-based from the client and converted to 0-based, and negatives are
			// raised to 0: page_no 1 gives 0, and 0 also gives 0. Spring's PageRequest.of rejects
			// a page_size below 1.
			if (paramsObject.containsKey("page_no")) {
				pageno = paramsObject.getInteger("page_no") - 1;
			}
			if (paramsObject.containsKey("page_size")) {
				pageSize = paramsObject.getInteger("page_size");
			}
			if (pageno < 0) {
				pageno = 0;
			}

			if (paramsObject.containsKey("order_field") && !StringUtils.isEmpty(paramsObject.get("order_field"))) {
				if (paramsObject.containsKey("order_direction") && !StringUtils.isEmpty(paramsObject.get("order_direction"))) {
					// Directions pair with fields by position; extra fields use Sort.Order.by,
					// which is ascending. Sort.Direction.fromString accepts asc or desc in any
					// case and throws on other text. For example, "name,code" with "desc" gives
					// name DESC, code ASC.
					String[] dirs = paramsObject.getString("order_direction").split(",");
					String[] flds = paramsObject.getString("order_field").split(",");

					List<Sort.Order> lst = new ArrayList<org.springframework.data.domain.Sort.Order>();
					for (int i = 0; i < flds.length; i++) {
						if (i < dirs.length) {
							lst.add(new Sort.Order(Sort.Direction.fromString(dirs[i]), flds[i].trim()));
						} else {
							lst.add(Sort.Order.by(flds[i].trim()));
						}
					}

					order = Sort.by(lst);
				} else {
					// Without directions every field sorts ascending; the names are not trimmed on
					// this path.
					order = Sort.by(paramsObject.getString("order_field").split(","));
				}
			}

			// 增加过滤字段
			org.springframework.data.mongodb.core.query.Field flds = query.fields();

			// checkFields returns the names to use and fills the set; any entry in the set ends
			// the request with 10006 before anything is read. Blank names are skipped when the
			// inclusions are built.
			if (paramsObject.containsKey("fields") && !StringUtils.isEmpty(paramsObject.get("fields"))) {
				String[] paramFields = paramsObject.getString("fields").split(",");
				// 非法字段返回错误码"10006"
				Set<String> set = new HashSet<>();
				paramFields = checkFields(paramFields, set);
				if (set.size() > 0) {
					return ServiceResponse.buildFailure(session, "10006", String.format("fields的【%1$s】请求参数错误", set.toArray()));
				}
				for (int i = 0; i < paramFields.length; i++) {
					if (!StringUtils.isEmpty(paramFields[i].trim())) {
						flds.include(paramFields[i].trim());
					}
				}
				
			} else {
				// Without a fields parameter, "*" is added as the projection.
				flds.include("*");
			}

			// Paging and sort are added only after the count, so they affect the rows read and not
			// the total.
			query.with(PageRequest.of(pageno, pageSize));
			if (order != null) {
				query.with(order);// 设置排序
			}

			List<RowMap> dataList = onFind(session, template, query, RowMap.class, collectionName);

			// Plugins receive the raw rows before the key is turned into a string; a plugin that
			// throws is printed and the next plugin still runs.
			if (!paramsObject.containsKey("searchPluginFlag")) {
				List<AnnotationService> tagPlugins = getPlugins();
				for (AnnotationService plugin : tagPlugins) {
					try {

						plugin.onAction(session, dataList, OperationFlag.afterQuery, this.getBeanClass());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			onAfterQuery(dataList, keyfieldName);// 这里有数值转换，在插件之后执行。

			// The rows are stored under the collection name, beside total_results.
			response.put(collectionName, dataList);
			// 强制封装为Model
			if (this.isQueryBean()) {
				// Reads the rows back from the response and converts them to the bean class,
				// replacing the map list.
				List<Y> beanList = TypeUtils.getList(response, collectionName, getBeanClass());
				response.put(collectionName, beanList);
			}

		} else {
			// empty array
			response.put(collectionName, new ArrayList<RowMap>());
		}

		return ServiceResponse.buildSuccess(response);
	}

	/**
	 * Receives the criteria and the update just before the Query is built, so changes to either
	 * affect both the old-record read and the write.
	 */
	protected void onBeforeUpdate(ServiceSession session, Criteria criteria, Update update) {

	}

	/**
	 * Uses onUpsertd; its result decides whether the row counts as updated.
	 */
	protected int doUpdate(ServiceSession session, X template, Query query, Update update, BaseCallback callback) {
		String collectionName = this.getCollectionName();
		return onUpsertd(session, template, query, update, collectionName);
	}

	/**
	 * Same check and replacement as for queries, applied per update row.
	 */
	protected void onRowUpdateForEntID(ServiceSession session, JSONObject params) throws Exception {

		onDifferentWarning(session, params);
		// 将ent_id置为session
		params.put(this.getEntname(), session.getEnt_id());
	}

	/**
	 * Called after every row write, whether or not any document was affected.
	 */
	protected void onAfterRowUpdate(X template, Query query, JSONObject params) {

	}

	/**
	 * 更新方法
	 * 
	 * @param session
	 * @param paramsObject 参数JSONObject格式
	 * @return
	 */
	@Transactional
	@Override
	public ServiceResponse onUpdate(ServiceSession session, JSONObject paramsObject) {
		// Delegates with no callback; @Transactional applies when the call comes through the
		// Spring proxy.
		return onUpdateCallback(session, paramsObject, null);
	}

	/**
	 * 更新回调方法，可以加入接口回调的方式设置对象的扩展。
	 * <p>
	 * 例如：设置a距b接口而被更改的对象字段，在查询完成后，读取b中信息
	 * </p>
	 * <p>
	 * <b>function:</b>
	 * </p>
	 * <p>
	 * <b>注意：可以重写。</b>
	 * </p>
	 * 
	 * @param session 登陆会话
	 * @param paramsObject 参数JSONObject格式
	 * @param callback 回调接口
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ServiceResponse onUpdateCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {
		// Returns code 50001 with a null session.
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}

		if (StringUtils.isEmpty(paramsObject)) {
			return ServiceResponse.buildFailure(session, "50003");
		}

		X template = getTemplate();
		String collectionName = this.getCollectionName();
		String keyfieldName = this.getKeyfieldName();

		// A value stored under the collection-name key selects batch mode; if that value is not a
		// list, an empty success is returned without any write.
		if (paramsObject.containsKey(collectionName)) {
			JSONArray response = new JSONArray();

			// 多组Update-逐行处理
			Object dataObject = paramsObject.get(collectionName);
			if (dataObject == null || !(dataObject instanceof List<?>)) {
				return ServiceResponse.buildSuccess(response);
			}

			JSONArray paramsArray = paramsObject.getJSONArray(collectionName);
			// Rows are written one by one; a failing row returns at once, and rows before it in
			// this call have already been written.
			for (int i = 0; i < paramsArray.size(); i++) {
				JSONObject params = paramsArray.getJSONObject(i);
				// 回调函数
				if (callback != null) {
					callback.onBeforeAction(params);
				}
				// With containEntId off, a row's own entity value is used below as it was sent,
				// without comparing it to the session.
				if (params.containsKey(this.getEntname())) {

					// 如果有ent_id要求二者一致
					if (this.containEntId) {
						try {
							this.onRowUpdateForEntID(session, params);
						} catch (Exception e) {
							return ServiceResponse.buildFailure(session, "10000", e.getMessage());
						}
					}
				}

				if (!params.containsKey(keyfieldName)) {
					return ServiceResponse.buildFailure(session, "50000", "请求条件缺内部ID关键字{0}", keyfieldName);
				} else {
					// 增加判断如果为空值,设置生成新主键
					if (StringUtils.isEmpty(params.get(keyfieldName))) {
						params.put(keyfieldName, UniqueID.getUniqueID(true));
					}else {
						params.put(keyfieldName, TypeUtils.castToLong(params.get(keyfieldName)));
					}
				}

				// Fields in keyMap take part only in the criteria and are not written by the
				// update.
				Map<String, Integer> keyMap = new HashMap<>();
				keyMap.put(keyfieldName, 1);

				Criteria criteria = Criteria.where(keyfieldName).is(params.get(keyfieldName));

				// Filters by the row's entity value when present and different from the key field;
				// otherwise filters by the session's id when containEntId is set, and that value
				// is never written.
				if (params.containsKey(this.getEntname()) && !this.getEntname().equals(keyfieldName)) {
					criteria.and(this.getEntname()).is(params.get(this.getEntname()));
					keyMap.put(this.getEntname(), 1);
				} else if (this.containEntId) {
					// 未指定ent_id的情况下按登录企业ID更新(只作条件,不交给插件)
					criteria.and(this.getEntname()).is(session.getEnt_id());
				}

				// 初始化edit_触发自动赋值EDITOR字段
				initModel(session, params, OperationFlag.Update);
				// Built after initModel, so the Editor and ModifyTime stamps are part of the
				// update.
				Update update = new Update();

				// Each key not in keyMap and not transient on the bean goes to onAssistMap, which
				// adds it to the update.
				Set<String> keySet = params.keySet();
				for (String keyName : keySet) {
					if (keyMap.containsKey(keyName) || AbstractEntityBean.isTransientField(this.getBeanClass(), keyName)) {
						continue;
					}
					onAssistMap(update, params, keyName);
				}

				/* update前插件 */
				List<AnnotationService> tagPlugins = getPlugins();
				// In batch mode the plugins run after the update is built, so their changes to
				// params do not reach the update; the single-row path runs them first.
				for (AnnotationService plugin : tagPlugins) {
					try {
						plugin.onAction(session, params, OperationFlag.Update, this.getBeanClass());
					} catch (Exception e) {
						return ServiceResponse.buildFailure(session, "50000", "更新前插件执行异常:{0}", e.getMessage() + "");
					}
				}

				this.onBeforeUpdate(session, criteria, update);

				Query query = new Query(criteria);
				System.out.println(query.toString());

				// The existing record is read before the write so the operation log can hold the
				// earlier state.
				Y oldModel = this.dataQueryFirst(session, query);

				int n = doUpdate(session, template, query, update, callback);
				// Affected rows add their key to the response and unaffected rows add 0, so the
				// array keeps one entry per row.
				if (n > 0) {
					response.add(params.get(this.getKeyfieldName()));
					// 修改记录操作日志【操作前数据，操作数据】
					if (opLogService != null) {
						opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), params, getBeanClass(), OperationFlag.Update);
					}
				} else {
					response.add(0);
				}
				onAfterRowUpdate(template, query, params);
			}
			return ServiceResponse.buildSuccess(response);

		} else {

			// Single-row mode returns {key: value} and, unlike batch mode, fails when nothing is
			// affected.
			JSONObject response = new JSONObject();
			Map<String, Integer> keyMap = new HashMap<>();
			keyMap.put(keyfieldName, 1);

			if (callback != null) {
				callback.onBeforeAction(paramsObject);
			}
			// The entity field is checked and excluded from the update only when containEntId is
			// set.
			if (paramsObject.containsKey(this.getEntname())) {

				// 如果有ent_id要求二者一致
				if (this.containEntId) {
					try {
						this.onRowUpdateForEntID(session, paramsObject);
					} catch (Exception e) {
						return ServiceResponse.buildFailure(session, "10000", e.getMessage());
					}
					keyMap.put(this.getEntname(), 1);
				}
			}

			// The key field is required here; without it the request fails with 50000 before
			// anything is written.
			if (paramsObject.containsKey(keyfieldName)) {
				// 增加判断如果为空值,设置生成新主键
				if (StringUtils.isEmpty(paramsObject.get(keyfieldName))) {
					paramsObject.put(keyfieldName, UniqueID.getUniqueID(true));
				}else {
					paramsObject.put(keyfieldName, TypeUtils.castToLong(paramsObject.get(keyfieldName)));
				}
				Criteria criteria = Criteria.where(keyfieldName).is(paramsObject.get(keyfieldName));

				if (paramsObject.containsKey(this.getEntname()) && !this.getEntname().equals(keyfieldName)) {
					criteria.and(this.getEntname()).is(paramsObject.get(this.getEntname()));
					keyMap.put(this.getEntname(), 1);
				} else if (this.containEntId) {
					// 未指定ent_id的情况下按登录企业ID更新(只作条件,不交给插件)
					criteria.and(this.getEntname()).is(session.getEnt_id());
				}

				// plugins
				List<AnnotationService> tagPlugins = getPlugins();
				// Plugins run before initModel and before the update is built, so their changes to
				// params are written.
				for (AnnotationService plugin : tagPlugins) {
					try {
						plugin.onAction(session, paramsObject, OperationFlag.Update, this.getBeanClass());
					} catch (Exception e) {
						return ServiceResponse.buildFailure(session, "50000", "更新前插件执行异常:{0}", e.getMessage() + "");
					}
				}

				// 初始化edit_触发自动赋值EDITOR字段
				initModel(session, paramsObject, OperationFlag.Update);
				Update update = new Update();

				Set<String> keySet = paramsObject.keySet();
				for (String keyName : keySet) {
					if (keyMap.containsKey(keyName) || AbstractEntityBean.isTransientField(this.getBeanClass(), keyName)) {
						continue;
					}
					// Uses the overload of onAssistMap that takes the flags true and false, unlike
					// the batch path.
					onAssistMap(update, paramsObject, keyName, true, false);
				}

				this.onBeforeUpdate(session, criteria, update);

				Query query = new Query(criteria);

				Y oldModel = this.dataQueryFirst(session, query);

				int n = doUpdate(session, template, query, update, callback);

				// Zero affected documents gives 10011, with no log entry and no onAfterRowUpdate
				// call.
				if (n <= 0) {
					return ServiceResponse.buildFailure(session, "10011", "更新失败!");
				}

				response.put(keyfieldName, paramsObject.get(keyfieldName));
				// 修改记录操作日志【操作前数据，操作数据】

				if (opLogService != null) {
					opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), paramsObject, getBeanClass(), OperationFlag.Update);
				}

				onAfterRowUpdate(template, query, paramsObject);
			} else {

				// 缺少key定义
				return ServiceResponse.buildFailure(session, "50000", "请求条件缺内部ID关键字{0}", keyfieldName);
			}

			return ServiceResponse.buildSuccess(response);
		}
	}

	protected void onBeforeInsert(ServiceSession session, JSONObject dataRow) {

	}

	protected void doInsert(ServiceSession session, X template, JSONObject dataRow, BaseCallback callback) {
		String collectionName = this.getCollectionName();
		onInsert(session, template, dataRow, collectionName);
	}

	/**
	 * Used by both insert paths; its count decides success.
	 */
	protected int doInsertd(ServiceSession session, X template, JSONObject dataRow, BaseCallback callback) {
		String collectionName = this.getCollectionName();
		return onInsertd(session, template, dataRow, collectionName);
	}

	protected void onAfterRowInsert(X template, JSONObject dataRow) {

	}

	/**
	 * 插入方法
	 * 
	 * @param session
	 * @param paramsObject 参数JSONObject格式
	 * @return
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	@Override
	public ServiceResponse onInsert(ServiceSession session, JSONObject paramsObject) {
		// Delegates with no callback under a REQUIRED transaction when called through the Spring
		// proxy.
		return this.onInsertCallback(session, paramsObject, null);
	}

	/**
	 * 插入回调方法，可以加入接口回调的方式设置对象的扩展。<br>
	 * <p>
	 * 例如：设置a距b接口而被更改的对象字段，在查询完成后，读取b中信息
	 * </p>
	 * <p>
	 * <b>注意：可以重写。</b>
	 * </p>
	 * 
	 * @param session 登陆会话
	 * @param paramsObject 参数JSONObject格式
	 * @param callback 回调接口
	 * @return
	 */
	@Override
	public ServiceResponse onInsertCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}

		if (StringUtils.isEmpty(paramsObject)) {
			return ServiceResponse.buildFailure(session, "50003");
		}

		X template = getTemplate();
		// 数据集合名称
		String collectionName = this.getCollectionName();
		String keyfieldName = this.getKeyfieldName();

		// Holds the key of the last row handled; the single-row response returns it.
		long id = 0;

		// A list under the collection-name key selects batch mode; a non-list value gives an empty
		// id array and no write.
		if (paramsObject.containsKey(collectionName)) {

			JSONArray idArray = new JSONArray();
			// 多组insert-逐行处理
			Object dataObject = paramsObject.get(collectionName);
			if (dataObject == null || !(dataObject instanceof List<?>)) {
				// 非可处理dataList，返回空idArray，
				return ServiceResponse.buildSuccess(idArray);
			}

			JSONArray paramsArray = paramsObject.getJSONArray(collectionName);
			for (int i = 0; i < paramsArray.size(); i++) {
				JSONObject params = paramsArray.getJSONObject(i);

				// The session's entity id is added only when the row lacks the field; a supplied
				// value is kept as sent.
				if (!params.containsKey(this.getEntname()) && this.containEntId) {
					// 未指定ent_id的情况下创建
					params.put(this.getEntname(), session.getEnt_id());
				}

				// An empty key gets a new id from UniqueID.getUniqueID(true), otherwise it is cast
				// to Long; for example "42" is written as 42L.
				if (StringUtils.isEmpty(params.get(keyfieldName))) {
					id = UniqueID.getUniqueID(true);
					params.put(keyfieldName, id);
				} else {
					id = TypeUtils.castToLong(params.get(keyfieldName));
					params.put(keyfieldName, id);
				}
				// Only non-transient keys are copied into a new row, under their own names, so
				// params itself is not what gets written.
				JSONObject dataRow = new JSONObject();
				Set<String> keySet = params.keySet();
				for (String keyName : keySet) {
					if (AbstractEntityBean.isTransientField(this.getBeanClass(), keyName)) {
						continue;
					}
					onAssistMap(dataRow, params, keyName, keyName);
				}

				// Plugins see the row before initModel, so the audit stamps replace any plugin
				// values on annotated fields. A plugin exception returns 50000, and earlier rows
				// stay written.
				List<AnnotationService> tagPlugins = getPlugins();
				for (AnnotationService plugin : tagPlugins) {
					try {
						plugin.onAction(session, dataRow, OperationFlag.Insert, this.getBeanClass());
					} catch (Exception e) {
						return ServiceResponse.buildFailure(session, "50000", "插入前插件执行异常:{0}", e.getMessage() + "");
					}
				}

				// Model初始化
				initModel(session, dataRow, OperationFlag.Insert);
				// The callback sees the row after the audit stamps are set and before
				// onBeforeInsert and the write.
				if (callback != null) {
					callback.onBeforeAction(dataRow);
				}

				this.onBeforeInsert(session, dataRow);
				int n = doInsertd(session, template, dataRow, callback);
				// Adds the id on success or the string "0" on failure, so the batch goes on to
				// later rows.
				if (n > 0) {
					idArray.add(id);
				} else {
					idArray.add("0");
				}

				// 修改记录操作日志【操作前数据，操作数据】
				if (opLogService != null) {
					opLogService.logger(session, null, dataRow, getBeanClass(), OperationFlag.Insert);
				}
				onAfterRowInsert(template, dataRow);

				if (callback != null) {
					callback.onAfterAction(dataRow);
				}
			}
			return ServiceResponse.buildSuccess(idArray);

		} else {
			Map<String, Integer> keyMap = new HashMap<>();
			keyMap.put(keyfieldName, 1);

			if (!paramsObject.containsKey(this.getEntname()) && this.containEntId) {
				// 未指定ent_id的情况下创建
				paramsObject.put(this.getEntname(), session.getEnt_id());
			}

			if (StringUtils.isEmpty(paramsObject.get(keyfieldName))) {
				id = UniqueID.getUniqueID(true);
				paramsObject.put(keyfieldName, id);
			} else {
				id = TypeUtils.castToLong(paramsObject.get(keyfieldName));
				paramsObject.put(keyfieldName, id);
			}

			JSONObject dataRow = new JSONObject();
			Set<String> keySet = paramsObject.keySet();
			for (String keyName : keySet) {
				if (AbstractEntityBean.isTransientField(this.getBeanClass(), keyName)) {
					continue;
				}
				// The column name is printed before the NullPointerException is thrown again to
				// the caller.
				try {
					onAssistMap(dataRow, paramsObject, keyName, keyName);
				} catch (NullPointerException npe) {
					System.out.println(String.format("执行列[%1$s]类型转换空异常!", keyName));
					throw npe;
				}
			}

			List<AnnotationService> tagPlugins = getPlugins();
			for (AnnotationService plugin : tagPlugins) {
				try {
					plugin.onAction(session, dataRow, OperationFlag.Insert, this.getBeanClass());
				} catch (Exception e) {
					// The single-row path reports plugin failures with 50008, not the 50000 used
					// by batch rows.
					return ServiceResponse.buildFailure(session, "50008", "插入前插件执行异常:{0}", e.getMessage() + "");
				}
			}

			// Model初始化
			initModel(session, dataRow, OperationFlag.Insert);
			if (callback != null) {
				callback.onBeforeAction(dataRow);
			}
			this.onBeforeInsert(session, dataRow);
			// 影响行数

			int n = doInsertd(session, template, dataRow, callback);

			// Zero inserted documents returns 10011 before any log entry or onAfterRowInsert call.
			if (n <= 0) {
				return ServiceResponse.buildFailure(session, "10011", "更新失败!");
			}

			// 修改记录操作日志【操作前数据，操作数据】
			if (opLogService != null) {
				opLogService.logger(session, null, dataRow, getBeanClass(), OperationFlag.Insert);
			}
			onAfterRowInsert(template, dataRow);

		}

		// For a single row the response maps the key field name to the id that was written.
		if (paramsObject.containsKey(collectionName)) {
			JSONArray idArray = new JSONArray();
			return ServiceResponse.buildSuccess(idArray);

		} else {
			JSONObject response = new JSONObject();
			response.put(keyfieldName, id);
			return ServiceResponse.buildSuccess(response);
		}
	}

	protected void onBeforeDelete(ServiceSession session, Criteria criteria) {

	}

	/**
	 * Uses onRemoved; its result decides whether the row counts as deleted.
	 */
	protected int doDelete(ServiceSession session, X template, Query query, BaseCallback callback) {
		String collectionName = this.getCollectionName();
		return onRemoved(session, template, query, collectionName);
	}

	/**
	 * Same check and replacement as for queries, applied per delete row.
	 */
	protected void onDeleteForEntID(ServiceSession session, JSONObject params) throws Exception {

		onDifferentWarning(session, params);
		// 将ent_id置为session
		params.put(this.getEntname(), session.getEnt_id());
	}

	/**
	 * 删除方法
	 * 
	 * @param session
	 * @param paramsObject 参数JSONObject格式
	 * @return
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	@Override
	public ServiceResponse onDelete(ServiceSession session, JSONObject paramsObject) {
		return onDeleteCallback(session, paramsObject, null);
	}

	/**
	 * 删除回调方法，可以加入接口回调的方式设置对象的扩展。<br>
	 * <p>
	 * 例如：设置a距b接口而被更改的对象字段，在查询完成后，读取b中信息
	 * </p>
	 * <p>
	 * <b>注意：可以重写。</b>
	 * </p>
	 * 
	 * @param session 登陆会话
	 * @param paramsObject 参数JSONObject格式
	 * @param callback 回调接口
	 * @return
	 */
	@Override
	public ServiceResponse onDeleteCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}

		if (StringUtils.isEmpty(paramsObject)) {
			return ServiceResponse.buildFailure(session, "50003");
		}

		X template = getTemplate();
		// 数据集合名称
		String collectionName = this.getCollectionName();
		String keyfieldName = this.getKeyfieldName();

		if (paramsObject.containsKey(collectionName)) {
			JSONArray response = new JSONArray();
			// 多组Delete-逐行处理
			Object dataObject = paramsObject.get(collectionName);
			if (dataObject == null || !(dataObject instanceof List<?>)) {
				return ServiceResponse.buildSuccess(response);

			}

			JSONArray paramsArray = paramsObject.getJSONArray(collectionName);
			for (int i = 0; i < paramsArray.size(); i++) {
				// Paging, sort and projection keys are not used as delete conditions.
				Map<String, Integer> keyMap = new HashMap<>();
				keyMap.put("fields", 1);
				keyMap.put("order_field", 1);
				keyMap.put("order_direction", 1);
				keyMap.put("page_no", 1);
				keyMap.put("page_size", 1);

				JSONObject params = paramsArray.getJSONObject(i);

				if (callback != null) {
					callback.onBeforeAction(params);
				}

				if (params.containsKey(this.getEntname())) {
					try {
						this.onDeleteForEntID(session, params);

					} catch (Exception e) {
						return ServiceResponse.buildFailure(session, "10000", e.getMessage());

					}

				} else if (this.containEntId) {
					// 未指定ent_id的情况下按登录企业ID删除
					params.put(this.getEntname(), session.getEnt_id());
				}

				// The key is not required: the delete matches on every remaining non-transient
				// field sent. For example {id:"5"} with containEntId matches id 5 and the
				// session's entity id.
				if (params.containsKey(keyfieldName)) {
					params.put(keyfieldName, TypeUtils.castToLong(params.get(keyfieldName)));
				}

				Set<String> keySet = params.keySet();
				Criteria criteria = null;
				for (String keyName : keySet) {
					if (keyMap.containsKey(keyName) || AbstractEntityBean.isTransientField(this.getBeanClass(), keyName)) {
						continue;
					}
					// Goes through onParseParamsOne, so operator maps, arrays and comma lists
					// widen the delete the same way they widen a filter.
					criteria = onParseParamsOne(criteria, keyName, params.get(keyName));

				}

				// A row that yields no conditions is skipped without writing and adds nothing to
				// the response.
				if (criteria != null) {

					List<AnnotationService> tagPlugins = getPlugins();
					for (AnnotationService plugin : tagPlugins) {
						try {
							plugin.onAction(session, params, OperationFlag.Delete, this.getBeanClass());
						} catch (Exception e) {
							return ServiceResponse.buildFailure(session, "50000", "删除前插件执行异常:{0}", e.getMessage() + "");
						}
					}

					this.onBeforeDelete(session, criteria);

					Query query = new Query(criteria);

					// The record is read first so the log can keep what was removed.
					Y oldModel = this.dataQueryFirst(session, query);

					int n = doDelete(session, template, query, callback);
					if (n > 0) {
						response.add(params.get(this.getKeyfieldName()));
						// 记录操作日志
						if (opLogService != null) {
							opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), null, getBeanClass(), OperationFlag.Delete);
						}
					} else {
						response.add(0);
					}
				}

			}

			return ServiceResponse.buildSuccess(response);

		} else {
			JSONObject response = new JSONObject();
			Map<String, Integer> keyMap = new HashMap<>();
			keyMap.put("fields", 1);
			keyMap.put("order_field", 1);
			keyMap.put("order_direction", 1);
			keyMap.put("page_no", 1);
			keyMap.put("page_size", 1);

			if (callback != null) {
				callback.onBeforeAction(paramsObject);
			}

			if (paramsObject.containsKey(this.getEntname())) {
				try {
					this.onDeleteForEntID(session, paramsObject);

				} catch (Exception e) {
					return ServiceResponse.buildFailure(session, "10000", e.getMessage());

				}

			} else if (this.containEntId) {
				// 未指定ent_id的情况下按登录企业ID删除
				paramsObject.put(this.getEntname(), session.getEnt_id());
			}

			if (paramsObject.containsKey(keyfieldName)) {
				paramsObject.put(keyfieldName, TypeUtils.castToLong(paramsObject.get(keyfieldName)));
			}

			Set<String> keySet = paramsObject.keySet();
			Criteria criteria = null;
			for (String keyName : keySet) {
				if (keyMap.containsKey(keyName) || AbstractEntityBean.isTransientField(this.getBeanClass(), keyName)) {
					continue;
				}
				criteria = onParseParamsOne(criteria, keyName, paramsObject.get(keyName));

			}

			// If no conditions remain, nothing is deleted and an empty success response is
			// returned.
			if (criteria != null) {

				List<AnnotationService> tagPlugins = getPlugins();
				for (AnnotationService plugin : tagPlugins) {
					try {
						plugin.onAction(session, paramsObject, OperationFlag.Delete, this.getBeanClass());
					} catch (Exception e) {
						return ServiceResponse.buildFailure(session, "50000", "删除前插件执行异常:{0}", e.getMessage() + "");
					}
				}

				this.onBeforeDelete(session, criteria);

				Query query = new Query(criteria);

				Y oldModel = this.dataQueryFirst(session, query);

				int n = doDelete(session, template, query, callback);
				// Zero removed documents returns 10003, and no log is written.
				if (n <= 0) {
					// 删除失败!
					return ServiceResponse.buildFailure(session, "10003", "删除失败!");
				} else {
					response.put(keyfieldName, paramsObject.get(keyfieldName));
				}

				// 记录操作日志
				if (opLogService != null) {
					opLogService.logger(session, (JSONObject) JSON.toJSON(oldModel), null, getBeanClass(), OperationFlag.Delete);
				}

			}
			return ServiceResponse.buildSuccess(response);

		}
	}

	/**
	 * 模版导入前处理
	 * 
	 * @param params json参数
	 * @param file 模版文件
	 */
	protected List<Map<String, Object>> onBeforeImportData(String params, MultipartFile file) throws Exception {
		List<Map<String, Object>> dataList = null;
		// The params must hold "type". "plain" data is parsed from the params alone; any other
		// type needs the uploaded file, and without one the call throws.
		JSONObject jsonparam = JSONObject.parseObject(params);
		String type = jsonparam.getString("type");
		if (!type.equals("plain")) {
			if (file == null) {
				throw new Exception("缺少上传文件");
			}
			dataList = FileProcessorUtils.parseFile(jsonparam, file.getInputStream());
		} else {
			dataList = FileProcessorUtils.parseFile(jsonparam);
		}
		return dataList;
	}

	/**
	 * 模版导入 注意：String params 格式{"type":"excel","url":"/Users/to.xlsx","path":"."}
	 * 
	 * @param session
	 * @param params json参数
	 * @param file 模版文件
	 */
	@Override
	public ServiceResponse onImportData(ServiceSession session, String params, MultipartFile file) throws Exception {
		ServiceResponse response = null;
		List<Map<String, Object>> dataList = this.onBeforeImportData(params, file);

		// Every row goes through onUpdate, so a row with an empty key gets a new id and is
		// upserted. All rows run; only the first response whose return code is not "0" is kept.
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> map = dataList.get(i);
			JSONObject paramsObject = JSONObject.parseObject(JSON.toJSONString(map));
			ServiceResponse rowResponse = this.onUpdate(session, paramsObject);
			// 返回首个导入失败行的结果
			if (response == null && !"0".equals(rowResponse.getReturncode())) {
				response = rowResponse;
			}
		}

		// When every row succeeded, the result is a success with empty data.
		if (response == null) {
			response = ServiceResponse.buildSuccess("");
		}

		return response;
	}

	/**
	 * 导出模版前处理
	 * 
	 * @param params
	 * @return
	 */
	protected String onBeforeExportData(String params) throws Exception {
		// Returns the params unchanged; subclasses can rewrite them before export parsing.
		return params;
	}

	/**
	 * 导出模版 {"type":"excel","url":"file:/Users/demo.xlsx"} 数据可能需要复杂转化
	 * <ul>
	 * params 中 type url params cols header 是必须字段
	 * </ul>
	 * 
	 * @param session
	 * @param params
	 * @param os
	 * @return
	 */
	@Override
	public ServiceResponse onExportData(ServiceSession session, String params, OutputStream os) {
		try {

			// The export settings are read from the text returned by onBeforeExportData.
			JSONObject jsonparam = JSONObject.parseObject(this.onBeforeExportData(params));

			String type = jsonparam.getString("type");
			String url = jsonparam.getString("url");
			String jparams = jsonparam.getString("params");
			// 将session填入url模板
			if(session!=null) {
				Map<String, String> paramsMap = new HashMap<>();
				paramsMap.put("session", JSON.toJSONString(session));
				UriTemplate template = new UriTemplate(url);

				url = template.expand(paramsMap).toString();
			}

			// 设置导出的表头对应

			String cols = jsonparam.getString("cols");
			String tname = jsonparam.getString("tname");
			String istree = jsonparam.getString("istree");
			String childname = jsonparam.getString("childname");
			// 设置导出的表头文字
			String header = jsonparam.getString("header");
			// Logs the url as received, before the session was put into it.
			log.info("export url -> "+jsonparam.getString("url"));
			FileProcessorUtils.exportFile(type, url, jparams, cols, tname, header, istree, childname, os);

			return ServiceResponse.buildSuccess("");
		} catch (Exception e) {
			// Any failure becomes return code 50000, with the exception message in the data.
			ServiceResponse sr = new ServiceResponse();
			sr.setReturncode("50000");
			sr.setData("导出文件失败：" + e.getMessage());
			return sr;
		}
	}

	/**
	 * <p>
	 * 导出模版(无需转发调用)
	 * </p>
	 * <p>
	 * [工具类]可以基于 FileProcessorUtils 提供的基础方法
	 * </p>
	 * 
	 * @param session
	 * @param params 参数类型：{"type":"plain","url":"mongodb://xxxx(文件路径
	 *            或 服务名称)","params":"searchParams(String)","cols":","path":"."}
	 * @param os 导出输出流
	 * @return
	 */
	@Override
	public ServiceResponse onExportDataDirect(ServiceSession session, String params, OutputStream os) {
		try {

			// Uses the params and url as given, with no pre-processing hook and no session
			// substitution.
			JSONObject jsonparam = JSONObject.parseObject(params);

			String type = jsonparam.getString("type");
			String url = jsonparam.getString("url");
			String jparams = jsonparam.getString("params");
			// 设置导出的表头对应
			String cols = jsonparam.getString("cols");
			String tname = jsonparam.getString("tname");
			String istree = jsonparam.getString("istree");
			String childname = jsonparam.getString("childname");
			// 设置导出的表头文字
			String header = jsonparam.getString("header");

			FileProcessorUtils.exportFile(type, url, jparams, cols, tname, header, istree, childname, os);
			return ServiceResponse.buildSuccess("");
		} catch (Exception e) {
			e.printStackTrace();
			ServiceResponse sr = new ServiceResponse();
			sr.setReturncode("50000");
			sr.setData("导出文件失败：" + e.getMessage());
			return sr;
		}
	}

	@Override
	public ServiceResponse onSave(ServiceSession session, JSONObject paramsObject) throws Exception {

		// A list under the collection-name key goes to batch save; anything else is treated as one
		// row.
		Object params = paramsObject.get(this.getCollectionName());
		if (params == null || !(params instanceof List<?>)) {
			return this.onSaveSingle(session, paramsObject);
		}

		JSONArray dataList = paramsObject.getJSONArray(this.getCollectionName());
		return this.onSaveBatch(session, dataList);

	}

	/**
	 * 批量处理方法
	 * 
	 * @param session .
	 * @param dataList .
	 * @return .
	 */
	@Override
	public ServiceResponse onSaveBatch(ServiceSession session, JSONArray dataList) {

		// Each element is sent by its _flag to the single-row form of insert, update or delete.
		// Other or missing flags run a query.
		JSONArray returnarray = new JSONArray();
		// 按_flag逐行处理

		for (int i = 0; i < dataList.size(); i++) {
			JSONObject dataMap = dataList.getJSONObject(i);
			// The cast needs _flag to be a String or absent; another type throws
			// ClassCastException.
			String dataFlag = (String) dataMap.get("_flag");

			if ("I".equalsIgnoreCase(dataFlag)) {

				returnarray.add(this.onInsert(session, dataMap));

			} else if ("U".equalsIgnoreCase(dataFlag)) {

				returnarray.add(this.onUpdate(session, dataMap));

			} else if ("D".equalsIgnoreCase(dataFlag)) {
				returnarray.add(this.onDelete(session, dataMap));

			} else {
				returnarray.add(this.onQuery(session, dataMap));

			}

		}

		// Per-row responses are gathered into one success, so a row that failed is seen only
		// inside its own entry.
		return ServiceResponse.buildSuccess(returnarray);

	}

	/**
	 * 单行处理方法
	 * 
	 * @param session .
	 * @param paramsObject .
	 * @return .
	 */
	@Override
	public ServiceResponse onSaveSingle(ServiceSession session, JSONObject paramsObject) {
		// Same routing as a batch element: I, U or D in any case picks the write, and anything
		// else queries.
		String dataFlag = (String) paramsObject.get("_flag");

		if ("I".equalsIgnoreCase(dataFlag)) {

			return this.onInsert(session, paramsObject);

		} else if ("U".equalsIgnoreCase(dataFlag)) {
			return this.onUpdate(session, paramsObject);

		} else if (("D".equalsIgnoreCase(dataFlag))) {
			return this.onDelete(session, paramsObject);

		} else {
			return this.onQuery(session, paramsObject);
		}

	}

}
