package com.product.storage.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.product.model.ServiceSession;
import com.product.storage.strategy.MySqlSessionTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.executor.BatchExecutor;
import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.bson.Document;
import org.mybatis.spring.SqlSessionUtils;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * 关系库存储模板：把 Mongo 形式的 Query/Update 转换为带绑定参数的 SQL，经通用映射语句(FMybatisTemplate.xml)执行。
 * <p>
 * 写操作在同一会话上 flush，返回真实影响行数(BATCH 执行器下 update 本身不返回行数)。
 * 只有一个数据源，mycatState(分片链接标记)接受任意值，不影响语句。
 * </p>
 */
public class FMybatisTemplate extends MySqlSessionTemplate implements FStorageOperations {

	public static final String NS = "com.product.storage.template.FMybatisTemplate";

	private static final String MAPPER_RESOURCE = "com/product/storage/template/FMybatisTemplate.xml";

	/** MySQL 无上限的 LIMIT 行数 */
	private static final String NO_LIMIT = "18446744073709551615";

	private final ThreadLocal<ServiceSession> serviceSession = new ThreadLocal<ServiceSession>();

	public FMybatisTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType) {
		super(sqlSessionFactory, executorType);
		ensureStatements(sqlSessionFactory.getConfiguration());
	}

	/**
	 * 配置中没有通用语句时(如 MyBatis-Plus 模式不读 XML)自行注册
	 */
	private static synchronized void ensureStatements(Configuration configuration) {
		if (configuration.hasStatement(NS + ".select", false)) {
			return;
		}
		try (InputStream in = Resources.getResourceAsStream(MAPPER_RESOURCE)) {
			new XMLMapperBuilder(in, configuration, MAPPER_RESOURCE, configuration.getSqlFragments()).parse();
		} catch (IOException e) {
			throw new IllegalStateException("mapper resource not found: " + MAPPER_RESOURCE, e);
		}
	}

	@Override
	public void onSetContext(ServiceSession serviceSession) {
		super.onSetContext(serviceSession);
		this.serviceSession.set(serviceSession);
	}

	@Override
	public void destroy() {
	}

	/**
	 * 类及父类声明的字段名，逗号分隔(不含静态、瞬态字段)
	 */
	public void fetchAllDeclaredField(Class<?> clazz, StringBuffer fields) {
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
					continue;
				}
				if (fields.length() > 0) {
					fields.append(",");
				}
				fields.append(field.getName());
			}
		}
	}

	// ------------------------------------------------------------------ 查询

	@Override
	public <T> List<T> select(Query query, Class<T> entityClass, String collectionName, int mycatState) {
		List<Map<String, Object>> rows = selectRows(query, collectionName, query.getLimit());
		List<T> list = new ArrayList<T>(rows.size());
		for (Map<String, Object> row : rows) {
			list.add(toEntity(row, entityClass));
		}
		return list;
	}

	@Override
	public List<Map<String, Object>> select(Query query, String collectionName, int mycatState) {
		return selectRows(query, collectionName, query.getLimit());
	}

	@Override
	public <T> T selectOne(Query query, Class<T> entityClass, String collectionName, int mycatState) {
		List<Map<String, Object>> rows = selectRows(query, collectionName, 1);
		return rows.isEmpty() ? null : toEntity(rows.get(0), entityClass);
	}

	@Override
	public Map<String, Object> selectOne(Query query, String collectionName, int mycatState) {
		List<Map<String, Object>> rows = selectRows(query, collectionName, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Override
	public <T> T selectOne(Query query, Class<T> entityClass, int mycatState) {
		return selectOne(query, entityClass, collectionOf(entityClass), mycatState);
	}

	@Override
	public long count(Query query, String collectionName, int mycatState) {
		Map<String, Object> params = newParams();
		params.put("sql", "SELECT COUNT(*) FROM " + collectionName + where(query, values(params)));
		return this.<Long>selectOne(NS + ".count", params);
	}

	@Override
	public long count(Query query, Class<?> entityClass, int mycatState) {
		return count(query, collectionOf(entityClass), mycatState);
	}

	private List<Map<String, Object>> selectRows(Query query, String collectionName, int limit) {
		Map<String, Object> params = newParams();
		Map<String, Object> p = values(params);
		StringBuilder sql = new StringBuilder("SELECT ").append(columns(query)).append(" FROM ").append(collectionName)
				.append(where(query, p)).append(orderBy(query));
		if (limit > 0) {
			sql.append(" LIMIT ").append(query.getSkip()).append(", ").append(limit);
		} else if (query.getSkip() > 0) {
			sql.append(" LIMIT ").append(query.getSkip()).append(", ").append(NO_LIMIT);
		}
		params.put("sql", sql.toString());
		return selectList(NS + ".select", params);
	}

	// ------------------------------------------------------------------ 写入

	@Override
	public int insert(Object model, String collectionName, int mycatState) {
		if (model == null) {
			return 0;
		}
		return write("insert", Collections.singletonList(insertParams(model, collectionName)));
	}

	@Override
	public void insert(Object model, int mycatState) {
		if (model != null) {
			insert(model, collectionOf(model.getClass()), mycatState);
		}
	}

	@Override
	public void insert(Collection<? extends Object> models, Class<?> entityClass, int mycatState) {
		insert(models, collectionOf(entityClass), mycatState);
	}

	@Override
	public void insert(Collection<? extends Object> models, String collectionName, int mycatState) {
		insertRows(models, collectionName);
	}

	@Override
	public void insertAll(Collection<? extends Object> models, int mycatState) {
		insertRows(models, null);
	}

	/**
	 * 批量插入，一次 flush；未给表名时按各元素的类取表名
	 */
	private void insertRows(Collection<? extends Object> models, String collectionName) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Object model : models) {
			if (model != null) {
				list.add(insertParams(model, collectionName != null ? collectionName : collectionOf(model.getClass())));
			}
		}
		write("insert", list);
	}

	@Override
	public int update(Query query, Update update, String collectionName, int mycatState) {
		Map<String, Object> params = newParams();
		Map<String, Object> p = values(params);
		List<String> sets = new ArrayList<String>();
		for (Map.Entry<String, Object> op : update.getUpdateObject().entrySet()) {
			Map<String, Object> fields = asMap(op.getValue());
			for (Map.Entry<String, Object> field : fields.entrySet()) {
				String column = field.getKey();
				Object value = field.getValue();
				if ("$set".equals(op.getKey())) {
					sets.add(column + " = " + (value == null ? "NULL" : bind(p, value)));
				} else if ("$unset".equals(op.getKey())) {
					sets.add(column + " = NULL");
				} else if ("$inc".equals(op.getKey())) {
					sets.add(column + " = COALESCE(" + column + ", 0) + " + bind(p, value));
				} else if (!"$setOnInsert".equals(op.getKey())) {
					throw new UnsupportedOperationException("unsupported update operator " + op.getKey());
				}
			}
		}
		if (sets.isEmpty()) {
			return 0;
		}
		params.put("sql", "UPDATE " + collectionName + " SET " + String.join(", ", sets) + where(query, p));
		return write("update", Collections.singletonList(params));
	}

	@Override
	public int update(Query query, Update update, Class<?> entityClass, int mycatState) {
		return update(query, update, collectionOf(entityClass), mycatState);
	}

	@Override
	public int update(Query query, Update update, Class<?> entityClass, String collectionName, int mycatState) {
		return update(query, update, collectionName, mycatState);
	}

	/**
	 * 没有匹配行时插入 $set、$setOnInsert 与查询中的等值字段；有匹配行时返回匹配行数
	 */
	@Override
	public int updateOrInsert(Query query, Update update, String collectionName, int mycatState) {
		int n = update(query, update, collectionName, mycatState);
		if (n > 0) {
			return n;
		}
		long matched = count(query, collectionName, mycatState);
		if (matched > 0) {
			return (int) matched;
		}
		Map<String, Object> row = new JSONObject();
		for (Map.Entry<String, Object> e : query.getQueryObject().entrySet()) {
			if (!e.getKey().startsWith("$") && !isOperators(e.getValue()) && !(e.getValue() instanceof Pattern)) {
				row.put(e.getKey(), e.getValue());
			}
		}
		Document updateObject = update.getUpdateObject();
		row.putAll(asMap(updateObject.get("$set")));
		row.putAll(asMap(updateObject.get("$setOnInsert")));
		return insert(row, collectionName, mycatState);
	}

	@Override
	public int updateOrInsert(Query query, Update update, Class<?> entityClass, int mycatState) {
		return updateOrInsert(query, update, collectionOf(entityClass), mycatState);
	}

	@Override
	public int updateOrInsert(Query query, Update update, Class<?> entityClass, String collectionName, int mycatState) {
		return updateOrInsert(query, update, collectionName, mycatState);
	}

	@Override
	public int delete(Query query, String collectionName, int mycatState) {
		Map<String, Object> params = newParams();
		params.put("sql", "DELETE FROM " + collectionName + where(query, values(params)));
		return write("delete", Collections.singletonList(params));
	}

	@Override
	public int delete(Query query, Class<?> entityClass, int mycatState) {
		return delete(query, collectionOf(entityClass), mycatState);
	}

	@Override
	public int delete(Query query, Class<?> entityClass, String collectionName, int mycatState) {
		return delete(query, collectionName, mycatState);
	}

	/**
	 * 按 @Id 字段删除；没有 @Id 时按模型的全部非空字段删除
	 */
	@Override
	public int delete(Object model, String collectionName, int mycatState) {
		if (model == null) {
			return 0;
		}
		Map<String, Object> row = toRow(model);
		Query query = new Query();
		String idName = idFieldName(model.getClass());
		if (idName != null && row.get(idName) != null) {
			query.addCriteria(Criteria.where(idName).is(row.get(idName)));
		} else {
			for (Map.Entry<String, Object> e : row.entrySet()) {
				if (e.getValue() != null && !e.getKey().startsWith("$")) {
					query.addCriteria(Criteria.where(e.getKey()).is(e.getValue()));
				}
			}
		}
		if (query.getQueryObject().isEmpty()) {
			return 0;
		}
		return delete(query, collectionName, mycatState);
	}

	@Override
	public int delete(Object model, int mycatState) {
		return model == null ? 0 : delete(model, collectionOf(model.getClass()), mycatState);
	}

	// ------------------------------------------------------------------ 不带 mycatState 的形式

	@Override
	public <T> T selectOne(Query query, Class<T> entityClass) {
		return selectOne(query, entityClass, 0);
	}

	@Override
	public <T> T selectOne(Query query, Class<T> entityClass, String collectionName) {
		return selectOne(query, entityClass, collectionName, 0);
	}

	@Override
	public Map<String, Object> selectOne(Query query, String collectionName) {
		return selectOne(query, collectionName, 0);
	}

	@Override
	public <T> List<T> select(Query query, Class<T> entityClass) {
		return select(query, entityClass, collectionOf(entityClass), 0);
	}

	@Override
	public <T> List<T> select(Query query, Class<T> entityClass, String collectionName) {
		return select(query, entityClass, collectionName, 0);
	}

	@Override
	public List<Map<String, Object>> select(Query query, String collectionName) {
		return select(query, collectionName, 0);
	}

	@Override
	public long count(Query query, Class<?> entityClass) {
		return count(query, entityClass, 0);
	}

	@Override
	public long count(Query query, String collectionName) {
		return count(query, collectionName, 0);
	}

	@Override
	public void insert(Object model) {
		insert(model, 0);
	}

	@Override
	public int insert(Object model, String collectionName) {
		return insert(model, collectionName, 0);
	}

	@Override
	public void insert(Collection<? extends Object> models, Class<?> entityClass) {
		insert(models, entityClass, 0);
	}

	@Override
	public void insert(Collection<? extends Object> models, String collectionName) {
		insert(models, collectionName, 0);
	}

	@Override
	public void insertAll(Collection<? extends Object> models) {
		insertAll(models, 0);
	}

	@Override
	public int updateOrInsert(Query query, Update update, Class<?> entityClass) {
		return updateOrInsert(query, update, entityClass, 0);
	}

	@Override
	public int updateOrInsert(Query query, Update update, String collectionName) {
		return updateOrInsert(query, update, collectionName, 0);
	}

	@Override
	public int updateOrInsert(Query query, Update update, Class<?> entityClass, String collectionName) {
		return updateOrInsert(query, update, collectionName, 0);
	}

	@Override
	public int update(Query query, Update update, Class<?> entityClass) {
		return update(query, update, entityClass, 0);
	}

	@Override
	public int update(Query query, Update update, String collectionName) {
		return update(query, update, collectionName, 0);
	}

	@Override
	public int update(Query query, Update update, Class<?> entityClass, String collectionName) {
		return update(query, update, collectionName, 0);
	}

	@Override
	public int delete(Object model) {
		return delete(model, 0);
	}

	@Override
	public int delete(Object model, String collectionName) {
		return delete(model, collectionName, 0);
	}

	@Override
	public int delete(Query query, Class<?> entityClass) {
		return delete(query, entityClass, 0);
	}

	@Override
	public int delete(Query query, Class<?> entityClass, String collectionName) {
		return delete(query, collectionName, 0);
	}

	@Override
	public int delete(Query query, String collectionName) {
		return delete(query, collectionName, 0);
	}

	// ------------------------------------------------------------------ 执行

	/**
	 * 在同一会话上执行并 flush，累计真实影响行数；非事务时提交
	 */
	private int write(String statement, List<Map<String, Object>> paramsList) {
		if (paramsList.isEmpty()) {
			return 0;
		}
		SqlSessionFactory factory = getSqlSessionFactory();
		SqlSession session = SqlSessionUtils.getSqlSession(factory, getExecutorType(), getPersistenceExceptionTranslator());
		try {
			onSetContext(session, getEntID(), getShopCode(), getUserCode());
			int n = 0;
			for (Map<String, Object> params : paramsList) {
				int count = session.update(NS + "." + statement, params);
				if (count != BatchExecutor.BATCH_UPDATE_RETURN_VALUE) {
					n += count;
				}
			}
			for (BatchResult result : session.flushStatements()) {
				for (int count : result.getUpdateCounts()) {
					n += count == Statement.SUCCESS_NO_INFO ? 1 : Math.max(count, 0);
				}
			}
			if (!SqlSessionUtils.isSqlSessionTransactional(session, factory)) {
				session.commit(true);
			}
			return n;
		} catch (PersistenceException e) {
			DataAccessException translated = getPersistenceExceptionTranslator() == null ? null
					: getPersistenceExceptionTranslator().translateExceptionIfPossible(e);
			throw translated != null ? translated : e;
		} finally {
			SqlSessionUtils.closeSqlSession(session, factory);
		}
	}

	private Map<String, Object> newParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("p", new HashMap<String, Object>());
		params.put("servicesession", serviceSession.get());
		return params;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> values(Map<String, Object> params) {
		return (Map<String, Object>) params.get("p");
	}

	private Map<String, Object> insertParams(Object model, String collectionName) {
		Map<String, Object> params = newParams();
		Map<String, Object> p = values(params);
		List<String> columns = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for (Map.Entry<String, Object> e : toRow(model).entrySet()) {
			if (e.getKey().startsWith("$")) {
				continue;
			}
			columns.add(e.getKey());
			values.add(e.getValue() == null ? "NULL" : bind(p, e.getValue()));
		}
		params.put("sql", "INSERT INTO " + collectionName + " (" + String.join(", ", columns) + ") VALUES ("
				+ String.join(", ", values) + ")");
		return params;
	}

	// ------------------------------------------------------------------ 转换

	/**
	 * 绑定一个值，返回其 #{p.vN} 占位
	 */
	private static String bind(Map<String, Object> p, Object value) {
		String name = "v" + p.size();
		if (value instanceof Map || value instanceof Collection || value instanceof Object[]) {
			value = JSON.toJSONString(value);
		}
		p.put(name, value);
		return "#{p." + name + "}";
	}

	private static String columns(Query query) {
		List<String> columns = new ArrayList<String>();
		for (Map.Entry<String, Object> e : query.getFieldsObject().entrySet()) {
			if (e.getValue() instanceof Number && ((Number) e.getValue()).intValue() != 0) {
				if ("*".equals(e.getKey())) {
					return "*";
				}
				columns.add(e.getKey());
			}
		}
		return columns.isEmpty() ? "*" : String.join(", ", columns);
	}

	private static String orderBy(Query query) {
		List<String> orders = new ArrayList<String>();
		for (Map.Entry<String, Object> e : query.getSortObject().entrySet()) {
			boolean desc = e.getValue() instanceof Number && ((Number) e.getValue()).intValue() < 0;
			orders.add(e.getKey() + (desc ? " DESC" : " ASC"));
		}
		return orders.isEmpty() ? "" : " ORDER BY " + String.join(", ", orders);
	}

	private static String where(Query query, Map<String, Object> p) {
		String condition = condition(query.getQueryObject(), p);
		return condition.isEmpty() ? "" : " WHERE " + condition;
	}

	/**
	 * 文档的各键以 AND 连接
	 */
	private static String condition(Map<String, Object> document, Map<String, Object> p) {
		List<String> parts = new ArrayList<String>();
		for (Map.Entry<String, Object> e : document.entrySet()) {
			String key = e.getKey();
			if ("$and".equals(key) || "$or".equals(key) || "$nor".equals(key)) {
				List<String> subs = new ArrayList<String>();
				for (Object sub : (Collection<?>) e.getValue()) {
					String s = condition(asMap(sub), p);
					subs.add("(" + (s.isEmpty() ? "1=1" : s) + ")");
				}
				if (subs.isEmpty()) {
					continue;
				}
				String joined = String.join("$and".equals(key) ? " AND " : " OR ", subs);
				parts.add("$and".equals(key) ? joined : "$or".equals(key) ? "(" + joined + ")" : "NOT (" + joined + ")");
			} else if (key.startsWith("$")) {
				throw new UnsupportedOperationException("unsupported query operator " + key);
			} else {
				parts.add(field(key, e.getValue(), p));
			}
		}
		return String.join(" AND ", parts);
	}

	private static String field(String column, Object value, Map<String, Object> p) {
		if (value == null) {
			return column + " IS NULL";
		}
		if (value instanceof Pattern) {
			return column + " REGEXP " + bind(p, regex((Pattern) value));
		}
		if (!isOperators(value)) {
			return column + " = " + bind(p, value);
		}
		List<String> parts = new ArrayList<String>();
		for (Map.Entry<String, Object> op : asMap(value).entrySet()) {
			Object v = op.getValue();
			switch (op.getKey()) {
			case "$ne":
				parts.add(v == null ? column + " IS NOT NULL" : "(" + column + " <> " + bind(p, v) + " OR " + column + " IS NULL)");
				break;
			case "$gt":
				parts.add(column + " > " + bind(p, v));
				break;
			case "$gte":
				parts.add(column + " >= " + bind(p, v));
				break;
			case "$lt":
				parts.add(column + " < " + bind(p, v));
				break;
			case "$lte":
				parts.add(column + " <= " + bind(p, v));
				break;
			case "$in":
			case "$nin":
				parts.add(in(column, v, "$nin".equals(op.getKey()), p));
				break;
			case "$exists":
				parts.add(column + (Boolean.TRUE.equals(v) ? " IS NOT NULL" : " IS NULL"));
				break;
			case "$not":
				parts.add("NOT (" + field(column, v, p) + ")");
				break;
			default:
				throw new UnsupportedOperationException("unsupported query operator " + op.getKey());
			}
		}
		return String.join(" AND ", parts);
	}

	/**
	 * IN / NOT IN：嵌套集合展开；空集合 IN 为假、NOT IN 为真；null 元素按 IS NULL 处理
	 */
	private static String in(String column, Object value, boolean not, Map<String, Object> p) {
		List<Object> items = new ArrayList<Object>();
		flatten(value, items);
		boolean hasNull = items.contains(null);
		items.removeIf(Objects::isNull);
		List<String> binds = new ArrayList<String>();
		for (Object item : items) {
			binds.add(bind(p, item));
		}
		String list = "(" + String.join(", ", binds) + ")";
		if (!not) {
			if (binds.isEmpty()) {
				return hasNull ? column + " IS NULL" : "1=0";
			}
			return hasNull ? "(" + column + " IN " + list + " OR " + column + " IS NULL)" : column + " IN " + list;
		}
		if (binds.isEmpty()) {
			return hasNull ? column + " IS NOT NULL" : "1=1";
		}
		return hasNull ? column + " NOT IN " + list : "(" + column + " NOT IN " + list + " OR " + column + " IS NULL)";
	}

	private static void flatten(Object value, List<Object> items) {
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				flatten(item, items);
			}
		} else if (value instanceof Object[]) {
			for (Object item : (Object[]) value) {
				flatten(item, items);
			}
		} else {
			items.add(value);
		}
	}

	/**
	 * 正则的文本；忽略大小写写为内联 (?i)，MySQL 与 MariaDB 的 REGEXP 都支持
	 */
	private static String regex(Pattern pattern) {
		return (pattern.flags() & Pattern.CASE_INSENSITIVE) != 0 ? "(?i)" + pattern.pattern() : pattern.pattern();
	}

	private static boolean isOperators(Object value) {
		return value instanceof Map && !((Map<?, ?>) value).isEmpty()
				&& String.valueOf(((Map<?, ?>) value).keySet().iterator().next()).startsWith("$");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toRow(Object model) {
		if (model instanceof Map) {
			return (Map<String, Object>) model;
		}
		return (JSONObject) JSON.toJSON(model);
	}

	/**
	 * 行(列名→值)转换为目标类型：Map 类型直接返回或装入该类型，其余按 JavaBean 转换
	 */
	@SuppressWarnings("unchecked")
	private static <T> T toEntity(Map<String, Object> row, Class<T> entityClass) {
		if (entityClass == null || entityClass.isInstance(row)) {
			return (T) row;
		}
		if (Map.class.isAssignableFrom(entityClass)) {
			try {
				Map<String, Object> map = (Map<String, Object>) entityClass.getDeclaredConstructor().newInstance();
				map.putAll(row);
				return (T) map;
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("cannot create " + entityClass.getName(), e);
			}
		}
		return TypeUtils.castToJavaBean(row, entityClass);
	}

	/**
	 * 类对应的表名：@Document(collection) 或首字母小写的类名
	 */
	private static String collectionOf(Class<?> entityClass) {
		org.springframework.data.mongodb.core.mapping.Document document = AnnotatedElementUtils
				.findMergedAnnotation(entityClass, org.springframework.data.mongodb.core.mapping.Document.class);
		if (document != null && StringUtils.hasText(document.collection())) {
			return document.collection();
		}
		return StringUtils.uncapitalize(entityClass.getSimpleName());
	}

	private static String idFieldName(Class<?> clazz) {
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Id.class)) {
					return field.getName();
				}
			}
		}
		return null;
	}
}
