/*
 * Wraps every public method that carries CacheLock in a Redis-backed lock so that concurrent
 * duplicate calls are refused. The around advice reads the annotation and builds the key from the
 * join point through CacheKeyGenerator. It then asks RedisLockHelper.lock to claim that key, using
 * a fresh UUID as the owner tag and the annotation's expire and timeUnit as the lifetime. The
 * intercepted method runs only when the claim succeeds. An empty prefix, a refused claim, or any
 * Throwable from the method is answered instead with a fastjson string of a ServiceResponse
 * failure carrying code 10000.
 */
package com.product.config.redis;

import com.alibaba.fastjson.JSON;
import com.product.annotation.redis.CacheKeyGenerator;
import com.product.annotation.redis.CacheLock;
import com.product.model.ServiceResponse;

import java.lang.reflect.Method;
import java.util.UUID;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 分布式锁实现
 */
@Aspect
@Component
public class LockMethodInterceptor {
    protected final static Logger LOGGER = LoggerFactory.getLogger(LockMethodInterceptor.class);

    private final RedisLockHelper redisLockHelper;
    private final CacheKeyGenerator cacheKeyGenerator;
    /**
     * 对所有含有CacheLock注解的方法进行的AOP拦截
     */
    @Around("execution(public * *(..)) && @annotation(com.product.annotation.redis.CacheLock)")
    public Object interceptor(ProceedingJoinPoint pjp){
        LOGGER.info("---->LockMethodInterceptor.interceptor.1");

        // The pointcut matches method executions only, so the cast to MethodSignature holds and
        // the annotation can be read from the reflected Method.
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Method method = signature.getMethod(); //获取被拦截的方法
        CacheLock lock = method.getAnnotation(CacheLock.class); //获取被拦截方法上的注解
        // The prefix is checked before any key is built or any Redis call is made, so an
        // annotation with an empty prefix never touches Redis.
        if (StringUtils.isEmpty(lock.prefix())) {
            LOGGER.info("---->LockMethodInterceptor.interceptor.2");
            return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", "分布式锁关键字不能未空"));
        }
        final String lockKey = cacheKeyGenerator.getLockKey(pjp);//得到方法上的键值
        String value = UUID.randomUUID().toString(); //随机生成一个value来标识是哪个请求获取到这个锁
        try {
            LOGGER.info("---->LockMethodInterceptor.interceptor.3");
            //假设上锁成功，但是设置过期时间失败，以后这个key就别想获得锁了
            boolean success = redisLockHelper.lock(lockKey, value, lock.expire(), lock.timeUnit());
            // The lock is refused when the key already exists and its stored deadline has not yet
            // passed the takeover test in RedisLockHelper.lock.
            if (!success) { //如果缓存中有这个锁，则说明不能重复执行此操作
                LOGGER.info("---->LockMethodInterceptor.interceptor.4");
                return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", "分布式锁重复提交限制"));
            }
            try {
                LOGGER.info("---->LockMethodInterceptor.interceptor.5");
                // The real method's result is passed through unchanged. A Throwable it throws is
                // not rethrown; it becomes a failure string that holds its message.
                return pjp.proceed();
            } catch (Throwable throwable) {
                LOGGER.info("---->LockMethodInterceptor.interceptor.6");
                return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", String.format("分布式锁系统异常:%1$s", throwable.getMessage())));
            }
        } finally {
            LOGGER.info("---->LockMethodInterceptor.interceptor.7");
        }
    }

    public LockMethodInterceptor(final RedisLockHelper redisLockHelper, final CacheKeyGenerator cacheKeyGenerator) {
        this.redisLockHelper = redisLockHelper;
        this.cacheKeyGenerator = cacheKeyGenerator;
    }
}
