/*
 * Exposes the pooled Jedis connection of JedisConnectionFactory to callers who need raw Jedis
 * commands.
 */
package com.calnotor.redis;

import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.jedis.Jedis;

public class BaseJedisConnectionFactory extends JedisConnectionFactory {

    /**
     * getJedis 从连接池获取Jedis连接, 使用后由调用方close归还
     */
    public Jedis getJedis() {
        return fetchJedisConnector();
    }
}
