/*
 * Reads a user's visible data range from Redis. Each method takes the session's data range id,
 * reads the set stored under a prefix such as "datarangeshopref:" plus that id, and returns the
 * set's members as a list. getDataRangeShopCode goes one step further: in a single pipeline it
 * maps each shop id to the shopCode field of the "shop:<id>" hash. Every method borrows its own
 * Jedis connection and closes it in finally. Errors inside the try are only logged, so callers get
 * an empty or partial list instead of an exception.
 */
package com.product.component;

import com.calnotor.redis.BaseJedisConnectionFactory;
import com.product.model.ServiceSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

public class AuthorityBaseServiceImpl {

	private static Logger log = LoggerFactory.getLogger(AuthorityBaseServiceImpl.class);

	/**
	 * Injected by bean name, so a bean named "jedisConnectionFactory" must exist.
	 */
	@Resource(name = "jedisConnectionFactory")
	BaseJedisConnectionFactory jedisConnectionFactory;
	
	/**
	 * 根据用户数据范围获取商品品类信息
	 * 
	 * @param serviceSession
	 * @return
	 */
	public List<String> getDataRangeCategory(ServiceSession serviceSession) {

		// The connection is obtained outside the try, so a failure here reaches the caller instead
		// of being logged.
		Jedis jedis = jedisConnectionFactory.getJedis();
		List<String> cidList = new ArrayList<String>();

		try {

			// 数据范围获取
			String key = "datarangecategoryref:" + serviceSession.getDataRangeId();
			// A missing key leaves the returned list empty.
			if (jedis.exists(key)) {

				// The list order follows the set's iteration order, which Redis does not fix.
				Set<String> cidSets = jedis.smembers(key);
				if (!cidSets.isEmpty()) {
					cidList.addAll(cidSets);
				}
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e.getCause());
		}
		finally {
			jedis.close();
		}

		return cidList;
	}

	/**
	 * 根据用户数据范围信息获取商家信息
	 * 
	 * @param serviceSession
	 * @return
	 */
	public List<String> getDataRangeBusiCompany(ServiceSession serviceSession) {

		Jedis jedis = jedisConnectionFactory.getJedis();
		List<String> oidList = new ArrayList<String>();

		try {

			// 数据范围获取
			String key = "datarangebusicompanyref:" + serviceSession.getDataRangeId();
			if (jedis.exists(key)) {

				Set<String> oidSets = jedis.smembers(key);
				if (!oidSets.isEmpty()) {
					oidList.addAll(oidSets);
				}
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e.getCause());
		}
		finally {
			jedis.close();
		}

		return oidList;
	}

	/**
	 * 根据用户信息获取可见范围内的门店信息
	 * 
	 * @param serviceSession
	 * @return
	 */
	public List<String> getDataRangeShop(ServiceSession serviceSession) {

		Jedis jedis = jedisConnectionFactory.getJedis();
		List<String> oidList = new ArrayList<String>();

		try {

			// 数据范围获取
			String key = "datarangeshopref:" + serviceSession.getDataRangeId();
			if (jedis.exists(key)) {

				Set<String> oidSets = jedis.smembers(key);
				if (!oidSets.isEmpty()) {
					oidList.addAll(oidSets);
				}
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e.getCause());
		}
		finally {
			jedis.close();
		}

		return oidList;
	}

	/**
	 * 根据用户信息获取分论点可见范围内的门店编号
	 * 
	 * @param serviceSession
	 * @return
	 */
	public List<String> getDataRangeShopCode(ServiceSession serviceSession) {

		Jedis jedis = jedisConnectionFactory.getJedis();

		List<String> oidList = new ArrayList<String>();
		List<String> shopcodeList = new ArrayList<String>();

		try {

			// 数据范围获取
			String key = "datarangeshopref:" + serviceSession.getDataRangeId();
			if (jedis.exists(key)) {

				Set<String> oidSets = jedis.smembers(key);
				if (!oidSets.isEmpty()) {
					oidList.addAll(oidSets);
				}

				// 根据门店Id,获取门店编码信息
				if (oidList.size() > 0) {

					// 创建链接
					Pipeline pipeline = jedis.pipelined();
					List<Response<String>> list = new ArrayList<Response<String>>();

					// 提交执行
					for (String rid : oidList) {
						// Each HGET is only queued here; its Response holds no value until sync.
						list.add(pipeline.hget("shop:" + rid, "shopCode"));
					}
					// sync sends the queued commands and fills every Response; calling get before
					// this point would fail.
					pipeline.sync();

					// 获取结果
					for (Response<String> rep : list) {
						// Results keep the order of oidList, and a shop hash without shopCode adds
						// a null entry.
						shopcodeList.add(rep.get());
					}
				}
			}
		}
		catch (Exception e) {
			// A failure here returns whatever codes were already added, possibly none.
			log.error(e.getMessage(), e.getCause());
		}
		finally {
			jedis.close();
		}

		return shopcodeList;
	}

	/**
	 * 根据用户信息获取部门可见范围内的部门ID信息
	 * 
	 * @param serviceSession
	 * @return
	 */
	public List<String> getDataRangeOrg(ServiceSession serviceSession) {

		Jedis jedis = jedisConnectionFactory.getJedis();
		List<String> oidList = new ArrayList<String>();

		try {

			// 数据范围获取
			String key = "datarangeorgref:" + serviceSession.getDataRangeId();
			if (jedis.exists(key)) {

				Set<String> oidSets = jedis.smembers(key);
				if (!oidSets.isEmpty()) {
					oidList.addAll(oidSets);
				}
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e.getCause());
		}
		finally {
			jedis.close();
		}

		return oidList;
	}

}
