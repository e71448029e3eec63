/*
 * Dispatches service calls named by a "bean.method" string and wraps each call in per-request
 * setup and teardown. onAction and the widest onRestService overload share one pattern: count the
 * call in StatisticUtils, set the time zone from the timeZone request parameter, build or parse a
 * ServiceSession, and invoke through InvokerHandler or ProductReflect. Any failure becomes a JSON
 * ServiceResponse with an error code, and a finally block records elapsed time, optionally prints
 * a trace and clears the time zone. The narrower onRestService overloads only fill in defaults. A
 * scheduled job reinitialises SliceBase daily, and an upload endpoint returns a file's text.
 */
package com.product.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.slice.filter.SliceBase;
import com.product.timezone.TimeZoneUtil;
import com.product.trace.TraceMonitor;
import com.product.util.SpringContext;
import com.product.util.StaticVariable;
import com.product.util.StatisticUtils;
import com.product.util.Utils;
import com.shiji.core.service.InvokerHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

public class ProductController {
    protected final static Logger LOGGER = LoggerFactory.getLogger(ProductController.class);

    /**
     * This bean is optional because it is touched only when the aop.trace.enable property is
     * "true".
     */
    @Autowired(required = false)
    private TraceMonitor traceMonitor;

    @Autowired
    HttpServletRequest request;
    @Autowired
    HttpServletResponse response;

    /**
     * Reflection helper chosen by the ServiceMethodReflect qualifier. It decrypts parameters for
     * onAction and runs the target through executeClassMethod for onRestService.
     */
    @Autowired
    @Qualifier("ServiceMethodReflect")
    protected ProductReflect rcm;

    @Autowired
    InvokerHandler invoker;

    @Autowired
    public SliceBase sliceBase;

    //获取Session
    private ServiceSession getSession(String method, String session, String versionCode, String entId, String userId, String userName, String locale) {
        ServiceSession contextSession = new ServiceSession();
        if (StringUtils.isEmpty(session)) {
            // A missing entId gives ent_id 0 and user_id 0, and a present userId then overrides
            // the 0. A non-numeric id makes Long.parseLong throw NumberFormatException, which
            // onAction's IllegalArgumentException handler returns as code 10000.
            if (!StringUtils.isEmpty(entId)) {
                if (!StringUtils.isEmpty(entId))
                    contextSession.setEnt_id(Long.parseLong(entId));
            } else {
                contextSession.setEnt_id(0L);
                contextSession.setUser_id(0L);
            }
            if (!StringUtils.isEmpty(userId))
                contextSession.setUser_id(Long.parseLong(userId));
            contextSession.setUser_name(userName);
            contextSession.setLocale(locale);
        } else if (session != null && !session.equals("")) {
            try {
                session = URLDecoder.decode(session, "utf-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("转换Session异常:{}", e.getMessage(), e);
                // If decoding fails, this literal with ent_id 0 and user_id 0 is parsed instead of
                // the request's session.
                session = "{'ent_id':0,'user_id':0}";
            }
            contextSession = JSON.parseObject(session, ServiceSession.class);
        }
        StaticVariable.put("ProductReflect.executeClassMethod.session", contextSession);
        return contextSession;
    }

    /**
     * @param method   服务名
     * @param session  会话id
     * @param params   请求参数
     * @param entId    企业id
     * @param userId   用户id
     * @param userName 用户名
     * @param locale   语言区域
     */
    protected String onAction(String method, String session, String entId, String userId, String userName, String versionCode, String encrypt, String locale, String params) {

        // The start time feeds both onIncrementMethod and, in finally, the elapsed time for
        // onDecrementMethod, so the two statistics calls stay paired on every exit path.
        long startTimeMillis = System.currentTimeMillis();
        StatisticUtils.onIncrementMethod(method, startTimeMillis); // 初始化接口方法调用次数1和调用次数2
        try {
            TimeZoneUtil.initTimeZone(request.getParameter("timeZone"));
            ServiceSession contextSession = getSession(method, session, versionCode, entId, userId, userName, locale);

            // A missing menuCode parameter yields the string "null" after concatenation, not a
            // null value, in both StaticVariable and the session.
            String menuCode = request.getParameter("menuCode");
            StaticVariable.put("context.moduleCode", menuCode + "");
            contextSession.setModuleCode(menuCode + "");
            // The session is registered with SpringContext only after moduleCode is set, so the
            // registered object already carries it.
            SpringContext.putSession(contextSession);


            SpringContext.removePageno();
            SpringContext.removePageSize();

            // The URL is rebuilt only for the log line: scheme, host, port and servlet path, plus
            // the query string when one exists.
            String requestURL = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getServletPath();
            if (request.getQueryString() != null) {
                requestURL += "?" + request.getQueryString();
            }
            LOGGER.info("请求地址:{} 请求参数:{}", requestURL, params);

            String beanName = null;
            String methodName = null;
            if (!StringUtils.isEmpty(method)) {
                // The name is split at the last dot. For example, "orderService.query" gives index
                // 12, bean "orderService" and method "query". A name with no dot (-1) or a leading
                // dot (0) takes the error branch.
                int index = method.lastIndexOf(".");
                if (index > 0) {
                    beanName = method.substring(0, index);
                    methodName = method.substring(index + 1);
                    String component = String.format("%1$s.%2$s", beanName, methodName);
                    LOGGER.debug("请求方法为:{}", component);
                    // Parameters are decrypted with the session and the encrypt flag before the
                    // call. The result is normalised by Utils.toNormalJSONObject and then
                    // serialised with fastjson.
                    JSONObject paramsObjec = rcm.decrypt(contextSession, encrypt, params);
                    Object response = invoker.invoke(component, paramsObjec);
                    return JSON.toJSONString(Utils.toNormalJSONObject(response));
                } else {
                    ServiceResponse response = ServiceResponse.buildFailure(contextSession, "10000", "请求映射方法错误");
                    return JSON.toJSONString(response);
                }
            } else {
                ServiceResponse response = ServiceResponse.buildFailure(contextSession, "10000", "未找到请求映射方法");
                return JSON.toJSONString(response);
            }
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage(), e);
            return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", e.getMessage()));
        }catch (ServiceRuntimeException ex){
            // ServiceRuntimeException is not logged here; its code and message go straight into
            // the response.
            return JSON.toJSONString(ServiceResponse.buildFailure(null, ex.getCode(), ex.getMessage()));
        }catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", Utils.getLastExceptionMessage(ex)));
        } finally {
            long endTimeMillis = System.currentTimeMillis();
            long elapsed = endTimeMillis - startTimeMillis;
            StatisticUtils.onDecrementMethod(method, elapsed); //记录接口方法调用次数1
            // A trace is printed only when the property is exactly "true", and that is the only
            // time traceMonitor is used.
            if ("true".equals(SpringContext.getEnvironment().getProperty("aop.trace.enable")))
                traceMonitor.printTrace();
            // This undoes initTimeZone from the start of the call, whichever way the call ended.
            TimeZoneUtil.removeCurrentTimeZone();
        }
    }

    /**
     * This overload and the next two forward to the ten-argument version. They default encrypt to
     * "0", versionCode to null and debugMode to "0".
     */
    public String onRestService(String method, String session, String ent_id, String user_id, String user_name, String locale, String param) {
        return onRestService(method, session, ent_id, user_id, user_name, locale, "0", param);
    }

    public String onRestService(String method, String session, String ent_id, String user_id, String user_name, String locale, String encrypt, String param) {
        return onRestService(method,session,null,ent_id,user_id,user_name,locale,encrypt,param,"0");
    }

    public String onRestService(String method, String session, String ent_id, String user_id, String user_name, String locale, String encrypt, String param,String debugMode) {
        return onRestService(method,session,null,ent_id,user_id,user_name,locale,encrypt,param,debugMode);
    }

    /**
     * Unlike onAction, this method does not split the name or call InvokerHandler. It hands
     * method, version, raw session string, param and encrypt to rcm.executeClassMethod.
     */
    public String onRestService(String method, String session,String versionCode, String ent_id, String user_id, String user_name, String locale, String encrypt, String param,String debugMode) {
        long startTimeMillis = System.currentTimeMillis();
        StatisticUtils.onIncrementMethod(method, startTimeMillis); // 初始化接口方法调用次数1和调用次数2
        LOGGER.debug(String.format("---->method=%1$s session=%2$s param=%3$s ent_id=%4$s user_id=%5$s user_name=%6$s locale=%7$s encrypt=%8$s",
                method + "", session + "", param + "", ent_id + "", user_id + "", user_name + "", locale + "", encrypt + ""));

        try {
            TimeZoneUtil.initTimeZone(request.getParameter("timeZone"));
            // A session JSON is built only when no session is given but ent_id is. With both
            // empty, the empty session string is passed on unchanged.
            if(StringUtils.isEmpty(session) && !StringUtils.isEmpty(ent_id)){
                ServiceSession ss = new ServiceSession();
                if (!StringUtils.isEmpty(ent_id))
                    ss.setEnt_id(Long.parseLong(ent_id));
                if (!StringUtils.isEmpty(user_id))
                    ss.setUser_id(Long.parseLong(user_id));
                ss.setUser_name(user_name);
                ss.setLocale(locale);

                session = JSON.toJSONString(ss);
            }
            // The effective session string is also stored as the requestSession attribute of the
            // current request, so it can be read from the request during the call.
            SpringContext.getRequest().setAttribute("requestSession",session);
            Object retdata = rcm.executeClassMethod(method,versionCode,session,param,encrypt);
            // Return mapping: null becomes an empty string, a String is returned unchanged, and
            // anything else is normalised and serialised.
            if (retdata == null)
                return "";
            else if (retdata instanceof String)
                return ((String) retdata);
            else
                return JSON.toJSONString(Utils.toNormalJSONObject(retdata));
        }
        catch (InvocationTargetException e)
        {
            // The reflective call wraps the target's exception, so the cause is unwrapped and
            // mapped like onAction's handlers. IllegalArgumentException is reported by its
            // message, ServiceRuntimeException by its own code, and other causes through
            // Utils.getLastExceptionMessage on the wrapper.
            LOGGER.error(e.getMessage(), e);
            Throwable th = e.getTargetException();
            if (th instanceof IllegalArgumentException)
                return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", e.getTargetException().getMessage()));
            else if (th instanceof ServiceRuntimeException) {
                ServiceRuntimeException ex = (ServiceRuntimeException) th;
                return JSON.toJSONString(ServiceResponse.buildFailure(null,ex.getCode(),ex.getMessage()));
            }
            else
                return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", Utils.getLastExceptionMessage(e)));
        }
        catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", Utils.getLastExceptionMessage(ex)));
        }
        finally
        {
            long endTimeMillis = System.currentTimeMillis();
            long elapsed = endTimeMillis - startTimeMillis;
            StatisticUtils.onDecrementMethod(method, elapsed); //记录接口方法调用次数1
            // Here the environment is checked for null before aop.trace.enable is read; a missing
            // environment skips the trace.
            if (null != SpringContext.getEnvironment() && "true".equals(SpringContext.getEnvironment().getProperty("aop.trace.enable")))
                traceMonitor.printTrace();
            TimeZoneUtil.removeCurrentTimeZone();
        }
    }

    /**
     * setting for periodically refresh for slice reader in each day data
     */
    @Scheduled(cron = "0 01 01 * * ?") //每天凌晨 1:01点刷新
    public void onRefreshSliceReader(){
        // Runs on Spring's scheduler outside any request, so none of the session, statistics or
        // time zone setup of the service methods applies.
        LOGGER.info("onRefreshSliceReader------begin");
        sliceBase.init();
        LOGGER.info("onRefreshSliceReader------end");
    }
    /**
     * 读取上传文件的内容
     */
    @RequestMapping(value = "/uidesign/readMetaData", method = {RequestMethod.POST})
    public String onService(
            @RequestParam(value = "method", required = false) String method,
            @RequestParam(value = "session", required = false) String session,
            @RequestParam(value = "param", required = false) String param,
            @RequestParam(name = "file", required = true) MultipartFile file) throws Exception {

        InputStream is = null;
        InputStreamReader isReader = null;
        BufferedReader br = null;

        StringBuffer sb = new StringBuffer();

        try {
            is = file.getInputStream();
            // The decoding is fixed to UTF-8, whatever the upload's declared encoding.
            isReader = new InputStreamReader(is, StandardCharsets.UTF_8); //设置编码，若乱码尝试gbk
            br = new BufferedReader(isReader);
            String changeLine = System.getProperty("line.separator");

            // Lines are read while the reader reports ready, and each gets the platform line
            // separator appended. So the result ends with one separator, and "a\r\nb" comes back
            // as "a\nb\n" on a host whose separator is "\n".
            while(br.ready()){
                sb.append(br.readLine()).append(changeLine);
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            // Closing br also closes the reader and stream it wraps.
            if(null != br) {br.close();}
            if(null != isReader) {isReader.close();}
            if(null != is){is.close();}
        }
        return sb.toString();
    }
}
