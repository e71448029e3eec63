/*
 * Dispatches a call named "bean.method" to a Spring bean by reflection. It splits the name at the
 * last dot, looks up the bean, decodes the URL-encoded session JSON and publishes it, parses the
 * parameters, then picks the target method and fills each argument by its parameter type. The
 * caller gets back the ByteArrayOutputStream when the method took an OutputStream, and otherwise
 * the method's own result.
 */
package com.product.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.model.FileImportObject;
import com.product.model.ServiceSession;
import com.product.util.EncryptUtils;
import com.product.util.SpringContext;
import com.product.util.StaticVariable;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.List;

import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 按"bean名.方法名"反射调用Spring组件的服务方法
 * <p>
 * 优先调用 (ServiceSession, JSONObject) 方法；否则调用首个参数为ServiceSession、其余参数为
 * JSONObject(请求参数)、String(请求参数文本)、MultipartFile(首个上传文件)、OutputStream(返回该ByteArrayOutputStream)的同名公共方法
 * </p>
 */
public class ProductReflect {

	/**
	 * Same call with no uploaded files; note that the other method takes encrypt before param.
	 */
	public Object executeClassMethod(String method, String versionCode, String session, String param, String encrypt) throws Exception {
		return executeClassMethodForListParam(method, versionCode, session, encrypt, param, null);
	}

	public Object executeClassMethodForListParam(String method, String versionCode, String session, String encrypt, String param,
			List<FileImportObject> files) throws Exception {
		if (StringUtils.isEmpty(method)) {
			throw new IllegalArgumentException("未找到请求映射方法");
		}
		// Splitting at the last dot lets bean names contain dots: "a.b.save" gives bean "a.b" and
		// method "save". A leading dot (index 0) or no dot (-1) is rejected.
		int index = method.lastIndexOf(".");
		if (index <= 0) {
			throw new IllegalArgumentException("请求映射方法错误");
		}
		String beanName = method.substring(0, index);
		String methodName = method.substring(index + 1);
		Object bean = SpringContext.getBean(beanName);
		if (bean == null) {
			throw new IllegalArgumentException(String.format("未找到请求映射方法【%1$s】", method));
		}

		ServiceSession contextSession = new ServiceSession();
		// When no session text is given, an empty ServiceSession is used.
		if (!StringUtils.isEmpty(session)) {
			contextSession = JSON.parseObject(URLDecoder.decode(session, "utf-8"), ServiceSession.class);
		}
		// Stored before the target runs so that the invoked method and the code it calls can read
		// the current session.
		SpringContext.putSession(contextSession);
		StaticVariable.put("ProductReflect.executeClassMethod.session", contextSession);
		JSONObject params = decrypt(contextSession, encrypt, param);

		Method target = null;
		try {
			// An exact (ServiceSession, JSONObject) signature wins. Otherwise the first public
			// method with that name whose parameters pass isMappable is taken, in the order
			// getMethods returns them.
			target = bean.getClass().getMethod(methodName, ServiceSession.class, JSONObject.class);
		} catch (NoSuchMethodException e) {
			for (Method m : bean.getClass().getMethods()) {
				if (m.getName().equals(methodName) && isMappable(m.getParameterTypes())) {
					target = m;
					break;
				}
			}
		}
		if (target == null) {
			throw new IllegalArgumentException(String.format("未找到请求映射方法【%1$s】", method));
		}

		Class<?>[] types = target.getParameterTypes();
		Object[] args = new Object[types.length];
		OutputStream os = null;
		for (int i = 0; i < types.length; i++) {
			if (types[i] == ServiceSession.class) {
				args[i] = contextSession;
			} else if (types[i] == JSONObject.class) {
				args[i] = params;
			} else if (types[i] == String.class) {
				// A String parameter receives the parsed parameters serialized again as JSON text.
				args[i] = params.toJSONString();
			} else if (types[i] == MultipartFile.class) {
				// Only the first uploaded file is passed; with no files the argument is null.
				args[i] = files == null || files.isEmpty() ? null : files.get(0);
			} else {
				// Because of isMappable, only OutputStream parameters reach this branch. Each one
				// gets a new stream, and only the last stream created is returned.
				os = new ByteArrayOutputStream();
				args[i] = os;
			}
		}
		Object result = target.invoke(bean, args);
		return os != null ? os : result;
	}

	private boolean isMappable(Class<?>[] types) {
		// The first parameter must be ServiceSession, so methods with no parameters are rejected.
		if (types.length == 0 || types[0] != ServiceSession.class) {
			return false;
		}
		for (Class<?> type : types) {
			if (type != ServiceSession.class && type != JSONObject.class && type != String.class && type != OutputStream.class
					&& type != MultipartFile.class) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 解析请求参数，encrypt为1/true时参数为Base64编码
	 */
	public JSONObject decrypt(ServiceSession session, String encrypt, String params) {
		String text = params;
		// Only "1" or "true" (in any case) turns on Base64 decoding; any other value uses the text
		// as is. Empty or null text yields an empty JSONObject.
		if ("1".equals(encrypt) || "true".equalsIgnoreCase(encrypt)) {
			text = EncryptUtils.decoderBase64(params);
		}
		if (StringUtils.isEmpty(text)) {
			return new JSONObject();
		}
		return JSON.parseObject(text);
	}
}
