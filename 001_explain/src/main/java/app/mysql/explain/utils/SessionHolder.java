/*
 * Stores a session string per thread; threads started afterwards by that thread inherit the value.
 */
package app.mysql.explain.utils;

public class SessionHolder {

	private static final ThreadLocal<String> threadLocal = new InheritableThreadLocal<String>();

	/**
	 * 放入session
	 */
	public static void putSession(String session) {
		threadLocal.set(session);
	}

	/**
	 * 删除session
	 */
	public static void removeSession() {
		// Clears only the calling thread's copy; child threads that already inherited keep theirs.
		threadLocal.remove();
	}

	/**
	 * 获取当前线程（或其父线程）放入的session
	 */
	public static String getSession() {
		return threadLocal.get();
	}
}
