/*
 * Aspect that keeps Redis entries in step with write methods. After a method annotated CachePut
 * returns, it reloads the saved record and stores it. After a method annotated CacheDel returns,
 * it deletes that record's entry. Both read the collection name and key field name by reflection
 * from the target's getCollectionName and getKeyfieldName, and build the key
 * "cache:<table>:<keyValue>". The intercepted method runs first and its exceptions reach the
 * caller; cache failures are only logged, and the original result is still returned. Both paths
 * need a servlet request bound to the current thread.
 */
package com.product.component.redis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.product.model.ServiceSession;
import com.product.util.TypeUtils;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class RedisCacheInterceptor {
	
    private static final Logger LOGGER = LoggerFactory.getLogger(RedisCacheInterceptor.class);
    
    /**
     * Values are stored as strings; a cached record is the JSON text of the first returned row.
     */
    @Autowired
	private StringRedisTemplate stringRedisTemplate;

    @Pointcut("@annotation(com.product.annotation.redis.CachePut)")
    public void CachePut() {
         
    }
    
    @Pointcut("@annotation(com.product.annotation.redis.CacheDel)")
    public void CacheDel() {
    	 
    }
 
    //环绕通用刷新redis缓存
    @Around("CachePut()")
    public Object CachePutArount(ProceedingJoinPoint point) throws Throwable {
        //执行方法,异常交给调用方
        Object result = point.proceed();
        // Runs after proceed so the saved result is available. The catch keeps a cache failure
        // from changing the method's outcome.
        try {
        	updateRedisCache(point,result);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return result;
    }
    
    //环绕通用删除redis缓存
    @Around("CacheDel()")
    public Object CacheDelArount(ProceedingJoinPoint point) throws Throwable {
        //执行方法,异常交给调用方
        Object result = point.proceed();
        try {
        	deleteRedisCache(point,result);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return result;
    }
    
    //查询数据并同步到redis
    private void updateRedisCache(ProceedingJoinPoint point,Object result) throws Exception {
    	//获取请求路径
    	HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes()).getRequest();
        LOGGER.info("请求路径:" + request.getRequestURL());
        //获取请求方法
        MethodSignature signature = (MethodSignature) point.getSignature();
        Method method = signature.getMethod();
        LOGGER.info("请求方法:" + method.getName());
        //获得请求方法的参数列表
        Object[] args = point.getArgs();
        LOGGER.info("请求参数:" + JSONObject.toJSONString(args));
        //获取当前对象
        Object targetObject = point.getTarget();
        //调用方法获取表名
        method = targetObject.getClass().getMethod("getCollectionName");
        //获得方法返回值
        Object tableObject = method.invoke(targetObject);
        String tableName = tableObject.toString();
        LOGGER.info("tableName:" + tableName);
        //获取当前对象
        targetObject = point.getTarget();
        //调用方法获取主键属性名
        method = targetObject.getClass().getMethod("getKeyfieldName");
        //获得方法返回值
        Object fieldObject = method.invoke(targetObject);
        String keyField = fieldObject.toString();
        LOGGER.info("主键field:" + keyField);
        //转换结果
        JSONObject response = TypeUtils.cast(result,JSONObject.class,ParserConfig.getGlobalInstance());
        //获取主键
        String keyValue = response.getJSONObject("data").getString(keyField);
        LOGGER.info("主键value:" + keyValue);
        //查询表数据
        method = targetObject.getClass().getMethod("onQuery",ServiceSession.class,JSONObject.class);
        JSONObject paramJSON = new JSONObject();
        paramJSON.put(keyField,keyValue);
        Object dataObject = method.invoke(targetObject,args[0],paramJSON);
        //解析返回结果，存入redis
        response = TypeUtils.cast(dataObject,JSONObject.class,ParserConfig.getGlobalInstance());
        // The row is stored only when returncode is "0" and data is an object holding an array
        // under tableName. Only the first row is cached, e.g. table "user" and key "7" give
        // "cache:user:7".
        if("0".equals(response.getString("returncode")) && response.get("data") instanceof JSONObject) {
        	JSONObject dataJSON = (JSONObject)response.get("data");
        	JSONArray dataArray = dataJSON.getJSONArray(tableName);
        	if(dataArray.size()>0) {
        		String cacheKey = "cache:" + tableName + ":" + keyValue;
        		stringRedisTemplate.opsForValue().set(cacheKey,dataArray.get(0).toString());
        	}
        }
    }
    
  //缓存清理
    private void deleteRedisCache(ProceedingJoinPoint point,Object result) throws Exception {
    	//获取请求路径
    	HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes()).getRequest();
        LOGGER.info("请求路径:" + request.getRequestURL());
        //获取请求方法
        MethodSignature signature = (MethodSignature) point.getSignature();
        Method method = signature.getMethod();
        LOGGER.info("请求方法:" + method.getName());
        //获得请求方法的参数列表
        Object[] args = point.getArgs();
        LOGGER.info("请求参数:" + JSONObject.toJSONString(args));
        //获取当前对象
        Object targetObject = point.getTarget();
        //调用方法获取表名
        method = targetObject.getClass().getMethod("getCollectionName");
        //获得方法返回值
        Object tableObject = method.invoke(targetObject);
        String tableName = tableObject.toString();
        LOGGER.info("tableName:" + tableName);
        //获取当前对象
        targetObject = point.getTarget();
        //调用方法获取主键属性名
        method = targetObject.getClass().getMethod("getKeyfieldName");
        //获得方法返回值
        Object fieldObject = method.invoke(targetObject);
        String keyField = fieldObject.toString();
        LOGGER.info("主键field:" + keyField);
        //转换结果
        JSONObject response = TypeUtils.cast(args[1],JSONObject.class,ParserConfig.getGlobalInstance());
        //获取主键
        String keyValue = response.getString(keyField);
        LOGGER.info("主键value:" + keyValue);
        //清理缓存
        String cacheKey = "cache:" + tableName + ":" + keyValue;
        // The key format must match the one in updateRedisCache, or the stored entry is never
        // removed.
        stringRedisTemplate.delete(cacheKey);
    }

}
