/*
 * put is overridden to return this, so calls chain: define(200, "ok").put("data", x) holds the
 * keys code, msg and data.
 */
package app.mysql.explain.utils;

import java.util.HashMap;

/**
 * 返回结果 {"code":..,"msg":..}
 */
public class ReturnT extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static ReturnT define(int code, String msg) {
        ReturnT returnT = new ReturnT();
        returnT.put("code", code);
        returnT.put("msg", msg);
        return returnT;
    }

    @Override
    public ReturnT put(String key, Object value) {
        super.put(key, value);
        return this;
    }
}
