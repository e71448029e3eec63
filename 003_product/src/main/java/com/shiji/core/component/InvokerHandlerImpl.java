/*
 * Dispatches a call named like bean.method: everything before the last dot is the bean name and
 * the rest is the method name. The method is invoked with the current thread's session and the
 * given parameters.
 */
package com.shiji.core.component;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.util.SpringContext;
import com.shiji.core.service.InvokerHandler;

import java.lang.reflect.Method;

import org.springframework.stereotype.Component;

/**
 * 按"bean.method"调用组件的(ServiceSession, JSONObject)方法，会话取自当前线程(SpringContext.putSession)
 */
@Component
public class InvokerHandlerImpl implements InvokerHandler {

	@Override
	public Object invoke(String component, JSONObject params) throws Exception {
		// For example, "a.b.run" looks up bean a.b and method run; a name with no dot gives -1,
		// and substring then throws.
		int index = component.lastIndexOf(".");
		Object bean = SpringContext.getContext().getBean(component.substring(0, index));
		// getMethod finds only public methods whose parameters are exactly ServiceSession and
		// JSONObject.
		Method method = bean.getClass().getMethod(component.substring(index + 1), ServiceSession.class, JSONObject.class);
		// Exceptions thrown by the target method arrive wrapped in InvocationTargetException.
		return method.invoke(bean, SpringContext.getSession(), params);
	}
}
