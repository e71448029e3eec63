/*
 * Coordinates one master service with several slave services, finding all of them through
 * reflection and the Spring context. The master service class comes from the type argument X, and
 * the master model class is the type argument that the master service passes to
 * JDBCCompomentServiceImpl. Each slave service is named by simple class name and is tied to the
 * one master-model field whose element type is that slave's model. MASTER_SLAVE_KEY lists on the
 * master and slave models are paired by position to carry link values from the master record into
 * slave parameters. view loads slave rows into the master record, onDelete removes slaves before
 * the master, and insert and onSave write the master first and then the slave rows.
 */
package com.product.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.model.AbstractEntityBean;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.ServiceComUtil;
import com.product.util.SpringContext;
import com.product.util.TypeUtils;

import java.beans.PropertyDescriptor;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * X is the master service class, and a subclass must fix it so that masterClass can be resolved.
 */
public class MasterSlaveComponentServiceImpl<X> implements MasterSlaveComponentService {

	/**
	 * @return the slaveServiceNames
	 */
	public String[] getSlaveServiceNames() {
		return slaveServiceNames;
	}

	/**
	 * Resolved once per instance from the subclass's generic declaration, so a subclass declared
	 * as extends MasterSlaveComponentServiceImpl<SomeService> yields SomeService.class; Spring's
	 * resolver returns null when the argument cannot be resolved.
	 */
	@SuppressWarnings("unchecked")
	final Class<X> masterClass = (Class<X>) GenericTypeResolver.resolveTypeArgument(this.getClass(), MasterSlaveComponentServiceImpl.class);

	/**
	 * Calls the master bean's onQuery(ServiceSession, JSONObject) by reflection and returns its
	 * response unchanged.
	 */
	public ServiceResponse onQuery(final ServiceSession session, final JSONObject jsonparam) {
		GenericTypeResolver.resolveTypeArgument(masterClass, JDBCCompomentServiceImpl.class);
		try {
			Method masterQueryMethod = masterClass.getMethod("onQuery", ServiceSession.class, JSONObject.class);
			Object masterServiceObj = SpringContext.getBean(masterClass);
			return (ServiceResponse) masterQueryMethod.invoke(masterServiceObj, session, jsonparam);
		} catch (Exception e) {
			// Reflection failures, and exceptions thrown inside the master's onQuery (which arrive
			// wrapped in InvocationTargetException), all leave as RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public ServiceResponse view(ServiceSession session, final JSONObject jsonparam) throws Exception {
		JSONObject respdata = new JSONObject();
		// The response data holds the assembled master record under the master service's
		// collection name.
		respdata.put(getCollectionName(masterClass), viewWithBean(session, jsonparam));
		return ServiceResponse.buildSuccess(respdata);
	}

	/**
	 * Reads the first master record that matches jsonparam, then fills each slave field with the
	 * slave rows found by the linked key values.
	 */
	public <T> T viewWithBean(final ServiceSession session, final JSONObject jsonparam) throws Exception {
		// The master model class is the type argument that the master service gives to
		// JDBCCompomentServiceImpl; it supplies both the field metadata and the conversion target.
		final Class masterBean = GenericTypeResolver.resolveTypeArgument(masterClass, JDBCCompomentServiceImpl.class);
		Method masterQueryMethod = masterClass.getMethod("dataQueryFirst", ServiceSession.class, JSONObject.class);
		Object masterServiceObj = SpringContext.getBean(masterClass);
		final Object data = masterQueryMethod.invoke(masterServiceObj, session, jsonparam);
		// Spring's isEmpty(Object) is true for null or "", so when no master record is found no
		// slave query runs.
		if (!StringUtils.isEmpty(data)) {
			// Any failure while loading slaves is caught below, so the master record is still
			// returned with whatever slave lists were set before the failure.
			try {
				final String[] masterSlaveFields = getMasterSlaveFields(masterBean);
				final Map<String, Class<?>> flds = getSlaveBean(masterBean);
				for (String slaveService : slaveServiceNames) {
					final Class slaveClass = getServiceBean(slaveService);
					// This is null when no master field holds this slave's model;
					// HashMap.get(null) then returns null and the check below skips the slave.
					String slaveCollectionName = getSlaveFieldName(flds, slaveClass);
					final Class<?> clazz = flds.get(slaveCollectionName);
					if (StringUtils.isEmpty(clazz)) {
						continue;
					}
					String[] masterSlaveFields_slave = getMasterSlaveFields(clazz);
					JSONObject slaveparam = new JSONObject();
					// The link fields are paired by index: with master key "billno,shopid" and
					// slave key "no,shop", slaveparam becomes {no: master.billno, shop:
					// master.shopid}.
					for (int i = 0; i < masterSlaveFields_slave.length; i++) {
						String field = masterSlaveFields_slave[i];
						slaveparam.put(field, getFieldValue(masterBean, data, masterSlaveFields[i]));
					}
					Method slaveQueryMethod = slaveClass.getMethod("dataQuery", ServiceSession.class, JSONObject.class);
					Object slaveServiceObj = SpringContext.getBean(slaveClass);
					Object list = slaveQueryMethod.invoke(slaveServiceObj, session, slaveparam);
					// The slave query result is written into the master record through the field's
					// JavaBeans setter.
					setFieldValue(masterBean, data, slaveCollectionName, list);
				}
			} catch (Exception e) {
			}
		}
		// The record is converted to the master model class through TypeUtils.castToJavaBean.
		return (T) TypeUtils.castToJavaBean(data, masterBean);
	}

	/**
	 * Deletes the slave rows linked to the matched master record for each slave service in order,
	 * then deletes the master with the original parameters.
	 */
	public ServiceResponse onDelete(final ServiceSession session, final JSONObject jsonparam) {
		final Class masterBean = GenericTypeResolver.resolveTypeArgument(masterClass, JDBCCompomentServiceImpl.class);
		try {
			Method masterViewMethod = masterClass.getMethod("dataQueryFirst", ServiceSession.class, JSONObject.class);
			Object masterServiceObj = SpringContext.getBean(masterClass);
			// The master record is read before any deletion because the slave delete parameters
			// are built from its link field values.
			final Object data = masterViewMethod.invoke(masterServiceObj, session, jsonparam);
			try {
				final String[] masterSlaveFields = getMasterSlaveFields(masterBean);
				final Map<String, Class<?>> flds = getSlaveBean(masterBean);
				for (String slaveService : slaveServiceNames) {
					final Class slaveClass = getServiceBean(slaveService);
					String slaveCollectionName = getSlaveFieldName(flds, slaveClass);
					final Class<?> clazz = flds.get(slaveCollectionName);
					if (StringUtils.isEmpty(clazz)) {
						continue;
					}
					String[] masterSlaveFields_slave = getMasterSlaveFields(clazz);
					JSONObject slaveparam = new JSONObject();
					for (int i = 0; i < masterSlaveFields_slave.length; i++) {
						String field = masterSlaveFields_slave[i];
						slaveparam.put(field, getFieldValue(masterBean, data, masterSlaveFields[i]));
					}
					Method slaveDeleteMethod = slaveClass.getMethod("onDelete", ServiceSession.class, JSONObject.class);
					Object slaveServiceObj = SpringContext.getBean(slaveClass);
					ServiceResponse slaveResponse = (ServiceResponse) slaveDeleteMethod.invoke(slaveServiceObj, session, slaveparam);
					// 明细删除失败时不删除主记录(无明细行"10003"除外)
					if (!"0".equals(slaveResponse.getReturncode()) && !"10003".equals(slaveResponse.getReturncode())) {
						// Slaves processed earlier in the loop are already deleted when this early
						// return leaves the master in place.
						return slaveResponse;
					}
				}
			} catch (Exception e) {
				// 主记录不存在时由主记录删除返回失败
				if (data != null) {
					// The rethrown exception reaches the outer catch and is wrapped in a
					// RuntimeException there.
					throw e;
				}
			}
			Method masterDeleteMethod = masterClass.getMethod("onDelete", ServiceSession.class, JSONObject.class);
			return (ServiceResponse) masterDeleteMethod.invoke(masterServiceObj, session, jsonparam);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Inserts the master record, re-reads it, and then inserts the slave rows found in the request
	 * with their blank link fields filled from the stored master.
	 */
	public ServiceResponse insert(final ServiceSession session, final JSONObject jsonparam) throws Exception {
		final Class masterBean = GenericTypeResolver.resolveTypeArgument(masterClass, JDBCCompomentServiceImpl.class);
		Method masterSaveMethod = masterClass.getMethod("onInsert", ServiceSession.class, JSONObject.class);
		Object masterServiceObj = SpringContext.getBean(masterClass);
		// The master's onInsert receives the full request, including any nested slave arrays.
		Object data = masterSaveMethod.invoke(masterServiceObj, session, jsonparam);
		String masterCollectionName = getCollectionName(masterClass);
		Method masterViewMethod = masterClass.getMethod("dataQueryFirst", ServiceSession.class, JSONObject.class);
		// The re-read uses a parameter object built by ServiceComUtil.jsonCopy from the request
		// and the key field name, so the link values come from the stored master row.
		Object masterData = masterViewMethod.invoke(masterServiceObj, session, ServiceComUtil.jsonCopy(jsonparam, getKeyfieldName()));
		final String[] masterSlaveFields = getMasterSlaveFields(masterBean);
		final Map<String, Class<?>> flds = getSlaveBean(masterBean);
		for (String slaveService : slaveServiceNames) {
			final Class slaveClass = getServiceBean(slaveService);
			// The slave's collection name is the key under which the rows are passed to the
			// slave's onInsert, while the field name below locates those rows in the request.
			String slaveCollectionName = getCollectionName(slaveClass);
			String slaveFieldName = getSlaveFieldName(flds, slaveClass);
			final Class<?> clazz = flds.get(slaveFieldName);
			if (StringUtils.isEmpty(clazz)) {
				continue;
			}
			String[] masterSlaveFields_slave = getMasterSlaveFields(clazz);
			Object slave = null;
			// Slave rows are read either nested under the master collection name, as {"orders":
			// {"items": [...]}}, or from the top level, as {"items": [...]}.
			if (jsonparam.containsKey(masterCollectionName)) {
				slave = jsonparam.getJSONObject(masterCollectionName).get(slaveFieldName);
			} else {
				slave = jsonparam.get(slaveFieldName);
			}
			Method slaveSaveMethod = slaveClass.getMethod("onInsert", ServiceSession.class, JSONObject.class);
			Object slaveServiceObj = SpringContext.getBean(slaveClass);
			// Only list values are inserted, and they are cast to JSONArray, the type that
			// fastjson produces for parsed arrays.
			if (slave != null && slave instanceof List) {
				JSONArray paramsArray = (JSONArray) slave;
				for (int i = 0; i < paramsArray.size(); i++) {
					JSONObject params = paramsArray.getJSONObject(i);
					for (int j = 0; j < masterSlaveFields_slave.length; j++) {
						String field = masterSlaveFields_slave[j];
						// Link values that are already present are kept; for example, a row with
						// shopid "S2" keeps it while its blank billno takes master.billno.
						if (StringUtils.isEmpty(params.get(field))) {
							params.put(field, getFieldValue(masterBean, masterData, masterSlaveFields[j]));
						}
					}
				}
				JSONObject slaveparam = new JSONObject();
				slaveparam.put(slaveCollectionName, slave);
				ServiceResponse slaveResponse = (ServiceResponse) slaveSaveMethod.invoke(slaveServiceObj, session, slaveparam);
				// The first slave that fails returns its response, and the master and earlier
				// slaves stay inserted.
				if (!"0".equals(slaveResponse.getReturncode())) {
					return slaveResponse;
				}
			}
		}
		// On success the master's own onInsert response is returned.
		return (ServiceResponse) data;
	}

	/**
	 * Follows the same flow as insert but through onSave, and slave onSave responses are not
	 * checked.
	 */
	public ServiceResponse onSave(final ServiceSession session, final JSONObject jsonparam) throws Exception {
		final Class masterBean = GenericTypeResolver.resolveTypeArgument(masterClass, JDBCCompomentServiceImpl.class);
		Method masterSaveMethod = masterClass.getMethod("onSave", ServiceSession.class, JSONObject.class);
		Object masterServiceObj = SpringContext.getBean(masterClass);
		Object data = masterSaveMethod.invoke(masterServiceObj, session, jsonparam);
		String masterCollectionName = getCollectionName(masterClass);
		Method masterViewMethod = masterClass.getMethod("dataQueryFirst", ServiceSession.class, JSONObject.class);
		Object masterData = masterViewMethod.invoke(masterServiceObj, session, ServiceComUtil.jsonCopy(jsonparam, getKeyfieldName()));
		final String[] masterSlaveFields = getMasterSlaveFields(masterBean);
		final Map<String, Class<?>> flds = getSlaveBean(masterBean);
		for (String slaveService : slaveServiceNames) {
			final Class slaveClass = getServiceBean(slaveService);
			String slaveCollectionName = getCollectionName(slaveClass);
			String slaveFieldName = getSlaveFieldName(flds, slaveClass);
			final Class<?> clazz = flds.get(slaveFieldName);
			if (StringUtils.isEmpty(clazz)) {
				continue;
			}
			String[] masterSlaveFields_slave = getMasterSlaveFields(clazz);
			Object slave = null;
			if (jsonparam.containsKey(masterCollectionName)) {
				slave = jsonparam.getJSONObject(masterCollectionName).get(slaveFieldName);
			} else {
				slave = jsonparam.get(slaveFieldName);
			}
			Method slaveSaveMethod = slaveClass.getMethod("onSave", ServiceSession.class, JSONObject.class);
			Object slaveServiceObj = SpringContext.getBean(slaveClass);
			if (slave != null && slave instanceof List) {
				JSONArray paramsArray = (JSONArray) slave;
				for (int i = 0; i < paramsArray.size(); i++) {
					JSONObject params = paramsArray.getJSONObject(i);
					for (int j = 0; j < masterSlaveFields_slave.length; j++) {
						String field = masterSlaveFields_slave[j];
						if (StringUtils.isEmpty(params.get(field))) {
							params.put(field, getFieldValue(masterBean, masterData, masterSlaveFields[j]));
						}
					}
				}
				JSONObject slaveparam = new JSONObject();
				slaveparam.put(slaveCollectionName, slave);
				// Whatever this slave onSave returns is ignored, and the loop moves on to the next
				// slave.
				slaveSaveMethod.invoke(slaveServiceObj, session, slaveparam);
			}
		}
		return (ServiceResponse) data;
	}

	/**
	 * Maps each parameterized field of the master bean to its element type,
	 * when that type declares a non-empty MASTER_SLAVE_KEY.
	 */
	protected Map<String, Class<?>> getSlaveBean(Class<?> masterClazz) throws Exception {
		Map<String, Class<?>> map = new HashMap<>();
		Field fields[] = masterClazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			Type type = field.getGenericType();
			if (type instanceof ParameterizedType) {
				ParameterizedType parameterizedType = (ParameterizedType) type;
				// Only the first type argument counts, so List<Item> maps the field to Item; a
				// wildcard or type-variable argument fails the Class cast.
				type = parameterizedType.getActualTypeArguments()[0];
				Field fld = getMasterSlaveField((Class<?>) type);
				if (fld != null) {
					// MASTER_SLAVE_KEY is read as a static field, hence the null target.
					String slavekey = (String) fld.get(null);
					if (!StringUtils.isEmpty(slavekey)) {
						map.put(field.getName(), (Class<?>) type);
					}
				}
			}
		}
		return map;
	}

	protected Field getMasterSlaveField(Class<?> cl) {
		return AbstractEntityBean.fetchDeclaredField(cl, "MASTER_SLAVE_KEY");
	}

	protected String[] getMasterSlaveFields(Class<?> cl) throws Exception {
		Field fld = getMasterSlaveField(cl);
		// The key is split on commas with no trimming, so "billno,shopid" yields ["billno",
		// "shopid"], and the order must match across master and slave.
		return ((String) fld.get(null)).split(",");
	}

	/**
	 * Resolves a service class by simple name in the master service's package.
	 */
	public Class<?> getServiceBean(String serviceName) throws Exception {
		// A name such as "ItemService" resolves to ItemService in the master service's package, so
		// slave services must live in that same package.
		return Class.forName(masterClass.getPackage().getName() + "." + serviceName);
	}

	public String getCollectionName(Class<?> Clazz) throws Exception {
		// The collection name is taken from the Spring bean of the class, not from a static value.
		Method method = Clazz.getMethod("getCollectionName");
		Object obj = SpringContext.getBean(Clazz);
		return (String) method.invoke(obj);
	}

	public static Object getFieldValue(Class clazz, Object bean, String col) throws Exception {
		// The JavaBeans PropertyDescriptor constructor requires both a standard getter and a
		// setter for col and throws IntrospectionException otherwise.
		PropertyDescriptor pd = new PropertyDescriptor(col, clazz);
		@SuppressWarnings("unchecked")
		Method readMethod = pd.getReadMethod();
		return readMethod.invoke(bean);
	}

	public static void setFieldValue(@SuppressWarnings("rawtypes") Class clazz, Object bean, String col, Object object) throws Exception {
		PropertyDescriptor pd = new PropertyDescriptor(col, clazz);
		@SuppressWarnings("unchecked")
		Method writeMethod = pd.getWriteMethod();
		writeMethod.invoke(bean, object);
	}

	/**
	 * The order of slaveServiceNames sets the order in which slaves are queried, deleted, inserted
	 * or saved.
	 */
	public MasterSlaveComponentServiceImpl(String[] slaveServiceNames) {
		super();
		this.slaveServiceNames = slaveServiceNames;
	}

	/**
	 * From here on each method forwards to the master service bean with its arguments unchanged.
	 */
	public String getCollectionName() {
		return getMasterService().getCollectionName();
	}

	public String getKeyfieldName() {
		return getMasterService().getKeyfieldName();
	}

	public String getBusinessIdentify() {
		return getMasterService().getBusinessIdentify();
	}

	public <T> T dataQueryFirst(ServiceSession session, Query query) {
		return (T) getMasterService().dataQueryFirst(session, query);
	}

	public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject) {
		return (T) getMasterService().dataQueryFirst(session, paramsObject);
	}

	public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject, Class<T> classzz) {
		return getMasterService().dataQueryFirst(session, paramsObject, classzz);
	}

	public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> classzz) {
		return getMasterService().dataQueryFirst(session, paramsObject, collectionName, classzz);
	}

	public <T> List<T> dataQuery(ServiceSession session, Query query) {
		return (List<T>) getMasterService().dataQuery(session, query);
	}

	public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject) {
		return (List<T>) getMasterService().dataQuery(session, paramsObject);
	}

	public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject, Class<T> classzz) {
		return getMasterService().dataQuery(session, paramsObject, classzz);
	}

	public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> classzz) {
		return getMasterService().dataQuery(session, paramsObject, collectionName, classzz);
	}

	public ServiceResponse onInsert(ServiceSession session, JSONObject paramsObject) {
		return getMasterService().onInsert(session, paramsObject);
	}

	public ServiceResponse onUpdate(ServiceSession session, JSONObject paramsObject) {
		return getMasterService().onUpdate(session, paramsObject);
	}

	public ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject, Boolean trimBlankValueFlag) {
		return getMasterService().onQuery(session, paramsObject, trimBlankValueFlag);
	}

	public ServiceResponse onQuery(boolean searchPluginFlag, ServiceSession session, JSONObject paramsObject) {
		return getMasterService().onQuery(searchPluginFlag, session, paramsObject);
	}

	public ServiceResponse onQueryCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {
		return getMasterService().onQueryCallback(session, paramsObject, callback);
	}

	public ServiceResponse onUpdateCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {
		return getMasterService().onUpdateCallback(session, paramsObject, callback);
	}

	public ServiceResponse onInsertCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {
		return getMasterService().onInsertCallback(session, paramsObject, callback);
	}

	public ServiceResponse onDeleteCallback(ServiceSession session, JSONObject paramsObject, BaseCallback callback) {
		return getMasterService().onDeleteCallback(session, paramsObject, callback);
	}

	public ServiceResponse onImportData(ServiceSession session, String params, MultipartFile file) throws Exception {
		return getMasterService().onImportData(session, params, file);
	}

	public ServiceResponse onExportData(ServiceSession session, String params, OutputStream os) {
		return getMasterService().onExportData(session, params, os);
	}

	public ServiceResponse onExportDataDirect(ServiceSession session, String params, OutputStream os) {
		return getMasterService().onExportDataDirect(session, params, os);
	}

	public ServiceResponse onSaveBatch(ServiceSession session, JSONArray dataList) {
		return getMasterService().onSaveBatch(session, dataList);
	}

	public ServiceResponse onSaveSingle(ServiceSession session, JSONObject paramsObject) {
		return getMasterService().onSaveSingle(session, paramsObject);
	}

	/**
	 * The master component bean (the JDBC component named by X)
	 */
	@SuppressWarnings("unchecked")
	protected JDBCCompomentServiceImpl<Object> getMasterService() {
		// The bean is looked up in the Spring context on every call rather than cached.
		return (JDBCCompomentServiceImpl<Object>) SpringContext.getBean(masterClass);
	}

	/**
	 * Name of the master bean's field that holds the rows of the slave service's model
	 */
	protected String getSlaveFieldName(Map<String, Class<?>> flds, Class<?> slaveClass) {
		// The slave's model class is compared by identity with the element types in flds, and the
		// first matching entry in HashMap iteration order wins; the method returns null when
		// nothing matches.
		Class<?> slaveBean = GenericTypeResolver.resolveTypeArgument(slaveClass, JDBCCompomentServiceImpl.class);
		for (Map.Entry<String, Class<?>> fld : flds.entrySet()) {
			if (fld.getValue() == slaveBean) {
				return fld.getKey();
			}
		}
		return null;
	}

	/**
	 * The field is public and mutable, and it is read on every master-slave operation.
	 */
	public String[] slaveServiceNames;

}
