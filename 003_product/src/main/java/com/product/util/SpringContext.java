/*
 * Keeps the Spring application context in a static field once Spring injects it, so static code
 * can read beans, the environment and the active profile. It also exposes the current servlet
 * request. It keeps a session and paging values per thread in ThreadLocals, which must be set and
 * cleared on the same thread. Before the context is set, getBean(name) and getEnvironment return
 * null and getActiveProfile returns an empty string, while the typed getBean overloads throw
 * NullPointerException.
 */
package com.product.util;

import com.product.model.ServiceSession;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeansException;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 静态持有Spring上下文,以及当前线程的会话与分页参数
 */
@Component
public class SpringContext implements ApplicationContextAware {

	/**
	 * Set when Spring calls setApplicationContext on this component; null until then.
	 */
	private static ApplicationContext context;

	/**
	 * Each thread sees only the values it set itself, and a value stays until it is replaced or
	 * removed on that thread.
	 */
	private static final ThreadLocal<ServiceSession> SESSION = new ThreadLocal<ServiceSession>();
	private static final ThreadLocal<Integer> PAGE_NO = new ThreadLocal<Integer>();
	private static final ThreadLocal<Integer> PAGE_SIZE = new ThreadLocal<Integer>();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	public static ConfigurableApplicationContext run(Class<?> primarySource, String[] args) {
		return SpringApplication.run(primarySource, args);// 上下文由setApplicationContext保存
	}

	public static ApplicationContext getContext() {
		return context;
	}

	public static Environment getEnvironment() {
		return context == null ? null : context.getEnvironment();
	}

	/**
	 * 当前激活的profile,未激活时返回""
	 */
	public static String getActiveProfile() {
		Environment environment = getEnvironment();
		// With several active profiles, only the first one listed is returned.
		if (environment == null || environment.getActiveProfiles().length == 0) {
			return "";
		}
		return environment.getActiveProfiles()[0];
	}

	public static Object getBean(String name) {
		// containsBean is checked first, so an unknown name gives null instead of
		// NoSuchBeanDefinitionException.
		if (context == null || !context.containsBean(name)) {
			return null;
		}
		return context.getBean(name);
	}

	public static <T> T getBean(String name, Class<T> type) {
		return context.getBean(name, type);
	}

	public static <T> T getBean(Class<T> type, Object... args) {
		// Without arguments the plain typed lookup is used; the given arguments are only applied
		// when Spring creates a new instance rather than returning an existing one.
		if (args == null || args.length == 0) {
			return context.getBean(type);
		}
		return context.getBean(type, args);
	}

	public static HttpServletRequest getRequest() {
		// Returns null outside a request-bound thread, or when the bound attributes are not
		// servlet-based.
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest();
		}
		return null;
	}

	public static void putSession(ServiceSession session) {
		SESSION.set(session);
	}

	public static ServiceSession getSession() {
		return SESSION.get();
	}

	/**
	 * remove drops the thread's entry entirely, instead of leaving a null in it.
	 */
	public static void removePageno() {
		PAGE_NO.remove();
	}

	public static void removePageSize() {
		PAGE_SIZE.remove();
	}
}
