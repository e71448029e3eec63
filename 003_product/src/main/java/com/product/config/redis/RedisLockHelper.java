/*
 * Implements a simple Redis lock on a StringRedisTemplate. The stored value is an absolute
 * deadline in epoch milliseconds, then a "|", then the caller's UUID. lock claims the key with
 * setIfAbsent and then sets a TTL. If the key is already held, lock may take it over once the
 * stored deadline has passed, using getAndSet so that only one contender wins. unlock deletes the
 * key only when the UUID part matches the caller's, either at once or later through a shared
 * scheduled pool of ten threads.
 */
package com.product.config.redis;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class RedisLockHelper {
    private static final String DELIMITER = "|";
    private final static ScheduledExecutorService EXECUTOR_SERVICE = Executors.newScheduledThreadPool(10);

    private final StringRedisTemplate stringRedisTemplate;

    public boolean lock(String lockKey, final String uuid, final long timeout, final TimeUnit unit){
        // The lifetime is converted to milliseconds to form the deadline. For example, timeout 5
        // with SECONDS gives 5000, so a claim made when the clock reads 1000 stores "6000|uuid".
        final long milliseconds = Expiration.from(timeout,unit).getExpirationTimeInMilliseconds(); //如果锁过期 值中获取的时间
        boolean success = stringRedisTemplate.opsForValue()
                .setIfAbsent(lockKey,System.currentTimeMillis() + milliseconds + DELIMITER + uuid) ;//setIfAbsent这句之后和下句之前，发生了死锁
        if (success) {
            stringRedisTemplate.expire(lockKey,timeout,unit);
        } else {
            //如果发生了死锁，防止一直占用的死锁
            String oldVal = stringRedisTemplate.opsForValue().get(lockKey);//拿到时间+uuid
            final String[] oldValues = oldVal.split(Pattern.quote(DELIMITER));
            // Takeover test: the stored deadline plus unit.toSeconds(1) must be at or before now.
            // With SECONDS this adds 1, so the "6000|uuid" entry becomes takeable from 6001 on.
            if (Long.parseLong(oldValues[0]) + unit.toSeconds(1) <= System.currentTimeMillis()) { //防止某个客户死锁，没过期时间，获取锁后长时间阻塞不给释放锁
                //根据时间戳，判断是否把锁让出来; 只有换下的仍是读到的旧值时才算抢到锁
                if (oldVal.equals(stringRedisTemplate.opsForValue().getAndSet(lockKey,System.currentTimeMillis() + milliseconds + DELIMITER + uuid))) {
                    stringRedisTemplate.expire(lockKey,timeout,unit); //重新设置过期时间
                    return true;
                }
            }
        }
        return success;
    }
    /**
     * 释放分布式锁
     *
     * @param lockKey 缓存键
     * @param value  锁唯一标识
     */
    public void unlock(String lockKey,String value){
         unlock(lockKey,value,0,TimeUnit.MILLISECONDS);
    }

    /**
     * 延时unlock
     */
    private void unlock(final String lockKey, final String uuid, long delayTime, TimeUnit unit){
        if(StringUtils.isEmpty(lockKey)){
            return;
        }
        // A delay of zero or less, which is what the public unlock passes, releases the lock
        // synchronously; otherwise the release runs later on EXECUTOR_SERVICE.
        if(delayTime <= 0){
            doUnlock(lockKey,uuid);
        } else {
            EXECUTOR_SERVICE.schedule(()->doUnlock(lockKey, uuid), delayTime, unit);
        }
    }

    private void doUnlock(final String lockKey, final String uuid){
        String val = stringRedisTemplate.opsForValue().get(lockKey);
        final String[] values = val.split(Pattern.quote(DELIMITER));
        if(values.length <= 0){
            return;
        }
        // values[1] is the UUID written by lock, so only the holder that claimed the key removes
        // it.
        if(uuid.equals(values[1])){
            stringRedisTemplate.delete(lockKey);
        }
    }
    public RedisLockHelper(final StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

}
