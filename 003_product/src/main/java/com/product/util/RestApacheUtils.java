/*
 * Sends HTTP GET and POST requests through Jersey clients borrowed from a pool. The pool is built
 * on first use with the username and password stored by the constructor. Each request borrows a
 * Client, builds a WebResource from the URL and query parameters, performs the call, and returns
 * the client in a finally block, so a failed request still gives its client back. The doPost
 * overloads all pass the URL through onQueryServiceURI first, which can swap a ${...} placeholder
 * for a real address fetched with doGet, and then call onPost. The doGet overloads use the URL
 * exactly as given.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.product.model.ServiceResponse;
import com.product.model.UrlConfigBean;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.EvictionConfig;
import org.apache.commons.pool2.impl.EvictionPolicy;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class RestApacheUtils {
    private static final Logger log =
        LoggerFactory.getLogger(RestApacheUtils.class);

    /**
     * Millisecond-precision timestamp pattern for the pool trace lines written by traceInfo.
     */
    private DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private String username = null;
    private String password = null;

    /**
     * Builds one INFO line with the current time, the caller's title, the pool's lifetime counters
     * (borrowed, created, destroyed, returned, longest borrow wait) and its current active, idle
     * and waiter counts. Because borrowObject calls it, each request leaves a snapshot of pool
     * pressure in the log.
     */
    private void traceInfo(String title, GenericObjectPool<Client> underTest) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(String.format("RestApacheUtils.CurrentDate:%1$s ", format.format(new Date())));
        buffer.append(String.format("title:%1$s ", title));
        buffer.append(String.format("BorrowedCount:%1$d ", underTest.getBorrowedCount()));
        buffer.append(String.format("CreatedCount:%1$d ", underTest.getCreatedCount()));
        buffer.append(String.format("DestroyedCount:%1$d ", underTest.getDestroyedCount()));
        buffer.append(String.format("MaxBorrowWaitTimeMillis:%1$d ", underTest.getMaxBorrowWaitTimeMillis()));
        buffer.append(String.format("NumActive:%1$d ", underTest.getNumActive()));
        buffer.append(String.format("NumIdle:%1$d ", underTest.getNumIdle()));
        buffer.append(String.format("NumWaiters:%1$d ", underTest.getNumWaiters()));
        buffer.append(String.format("ReturnedCount:%1$d", underTest.getReturnedCount()));
        log.info(buffer.toString());
    }
    /**
     * Only stores the credentials; no pool or connection exists until the first request or
     * getClientPool call.
     */
    public RestApacheUtils(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Set once by initClientPool and kept for the life of this object; close() closes the pool but
     * leaves this field set.
     */
    private  ObjectPool<Client> poolInstance = null;

    /**
     * Being synchronized and re-checking for null means concurrent first callers build only one
     * pool for this instance, even when several pass getClientPool's unlocked null check together.
     */
    private synchronized void initClientPool() {
        if (poolInstance == null) {
            // Fixed sizing: at most 1000 clients in total and 1000 idle. When all 1000 are
            // borrowed, the next borrow blocks for up to 5000 ms and then fails.
            int poolSize = 1000;
            int maxWait = 5000;
            GenericObjectPoolConfig<Client> poolcfg =
                new GenericObjectPoolConfig<>();
            // LIFO reuses the most recently returned client first; with fairness off, blocked
            // borrowers are not served strictly in arrival order.
            poolcfg.setLifo(true);
            poolcfg.setFairness(false);
            if (poolSize > 0) {
                poolcfg.setMaxTotal(poolSize);
                poolcfg.setMaxIdle(poolSize);
                // For poolSize 1000 the idle floor is 1000 / 2 = 500; a size of 1 would keep the
                // floor at 1 instead of dropping it to 0.
                poolcfg.setMinIdle(poolSize >= 2 ? poolSize / 2 : poolSize);
            }
            if (maxWait > 0) {
                poolcfg.setMaxWaitMillis(maxWait);
                poolcfg.setBlockWhenExhausted(true);
            }
            // No validation on create, borrow, return or while idle, so a client is handed out
            // without any check.
            poolcfg.setTestOnCreate(false);
            poolcfg.setTestOnBorrow(false);
            poolcfg.setTestOnReturn(false);
            poolcfg.setTestWhileIdle(false);
            // These values reach the custom EvictionPolicy below through EvictionConfig: the soft
            // and hard idle times (the hard one is 1800000 ms, 30 minutes) and the idle floor it
            // compares against.
            poolcfg.setSoftMinEvictableIdleTimeMillis(-1);
            poolcfg.setNumTestsPerEvictionRun(3);
            poolcfg.setMinEvictableIdleTimeMillis(1800000);
            poolcfg.setTimeBetweenEvictionRunsMillis(-1);
            poolcfg.setNumTestsPerEvictionRun(3);
            // The anonymous subclass only adds a trace line before delegating to the normal
            // borrow, so every request writes one extra INFO line.
            poolInstance =
                    new GenericObjectPool<Client>(new RestClientApacheFactory(username, password),
                                                  poolcfg) {
                        @Override
                        public Client borrowObject() throws Exception {
                            traceInfo("borrowObject", this);
                            return super.borrowObject();

                        }
                    };
            // Evicts a client that has been idle longer than the soft idle time while more than
            // minIdle clients are idle, or longer than the hard idle time whatever the count. For
            // example, with the hard time at 1800000 ms, a client idle for 1800001 ms is evicted.
            // Each call also logs at ERROR level.
            EvictionPolicy<Client> evictionPolicy =
            		new EvictionPolicy<Client>(){

						@Override
						public boolean evict(EvictionConfig config,
								PooledObject<Client> underTest,
								int idleCount) {
							log.error("EvictionPolicy.evict");
							if(underTest instanceof GenericObjectPool) {
								traceInfo("evictionPolicy", (GenericObjectPool)underTest);
							}
				            if (((config.getIdleSoftEvictTime() < underTest.getIdleTimeMillis()) &&
				                 (config.getMinIdle() < idleCount)) ||
				                (config.getIdleEvictTime() < underTest.getIdleTimeMillis())) {
				                return true;
				            } else {
				            return false;
				            }
						}
            	
            		};
            ((GenericObjectPool<Client>) poolInstance).setEvictionPolicy(evictionPolicy);
        }

    }

    /**
     * Builds the pool on the first call. The null check outside the lock skips synchronization on
     * later calls.
     */
    public ObjectPool<Client> getClientPool() {
        if (poolInstance == null) {
            initClientPool();
        }

        return poolInstance;
    }

    /**
     * Closes the pool; on an instance that has never made a request, this first builds the pool
     * through getClientPool.
     */
    public void close() {
        getClientPool().close();
    }

    /**
     * Shortest POST form: no query parameters, headers or content type, with the response read as
     * a String.
     */
    public String doPost(String remoteURL, String value) throws Exception {
        return doPost(remoteURL, null, null, value, String.class);
    }

    public String doPost(String remoteURL, MultivaluedMap<String, String> params,
                         String value) throws Exception {
        return doPost(remoteURL, params, null, value, String.class);
    }

    public <T> T doPost(String remoteURL, MultivaluedMap<String, String> params,
                        String value, Class<T> classzz) throws Exception {
        return doPost(remoteURL, params, null, value, classzz);
    }

    /**
     * A URL of the form ${...} is resolved by a GET to the lookup endpoint in the Spring bean
     * omni.serviceEnvQuery, adding service=<the placeholder> to the parameters. Any other URL is
     * returned unchanged. A lookup that is null or does not carry returncode "0" also leaves the
     * placeholder as the result.
     */
    public String onQueryServiceURI(String remoteURL,
                                    MultivaluedMap<String, String> params) throws Exception {
        log.info("onQueryServiceURI({},{})", remoteURL, params);
        if (remoteURL.startsWith("${") && remoteURL.endsWith("}")) {

            log.info("start query service env...");

            UrlConfigBean urlConfigBean =
                (UrlConfigBean)SpringBeanFactory.getBean("omni.serviceEnvQuery");

            // Without the bean, logs the query, its parameters and the call stack before throwing,
            // so the caller that used the placeholder can be found. Frame 0 is skipped because it
            // is the getStackTrace call itself.
            if (urlConfigBean == null) {
                log.info("not config Bean:[omni.serviceEnvQuery]...");
                StackTraceElement[] stacks =
                    Thread.currentThread().getStackTrace();
                StringBuffer buffer = new StringBuffer();
                buffer.append(String.format("query:%1$s parameter:%2$s",
                                            remoteURL, params) + "\r\n");
                for (int i = 1; i < stacks.length; i++) {
                    String trackInfo = stacks[i].toString();
                    buffer.append("\r\n" + trackInfo);
                }
                log.info(String.format("-------------------------------\r\n%1$s\r\n===============================\r\n",
                                       buffer.toString()));
                throw new Exception("未配置服务工厂地址的Bean:[omni.serviceEnvQuery].");
            }

            // A null params becomes an empty map, so the service parameter can always be added
            // before the lookup.
            params = params == null ? new MultivaluedMapImpl() : new MultivaluedMapImpl(params);
            params.add("service", remoteURL);

            String result =
                doGet(urlConfigBean.getRemoteURL(), params, null, String.class);
            ServiceResponse response =
                JSON.parseObject(result, ServiceResponse.class);
            // Only returncode "0" counts as success; data is turned into the URL with toString.
            if (response != null && response.getReturncode().equals("0")) {
                String targetURL = response.getData().toString();
                log.info("successful query service env[{}],envConfig:[{}]",
                         remoteURL, targetURL);
                return targetURL;
            }
        }
        return remoteURL;
    }

    /**
     * An empty resolution falls back to the raw URL. The same params that went into the lookup are
     * also sent to onPost, which puts them on the target as a query string.
     */
    public <T> T doPost(String remoteURL, MultivaluedMap<String, String> params,
                        String type, String value,
                        Class<T> classzz) throws Exception {
        String targetURL = onQueryServiceURI(remoteURL, params);
        if (StringUtils.isEmpty(targetURL)) {
            targetURL = remoteURL;
        }

        return onPost(targetURL, params, null, type, value, classzz);
    }

    /**
     * Same flow as the overload above, but also forwards the caller's headers to onPost.
     */
    public <T> T doPost(String remoteURL, MultivaluedMap<String, String> params,
                        Map<String, String> headerMap, String type,
                        String value, Class<T> classzz) throws Exception {
        String targetURL = onQueryServiceURI(remoteURL, params);
        if (StringUtils.isEmpty(targetURL)) {
            targetURL = remoteURL;
        }
        return onPost(targetURL, params, headerMap, type, value, classzz);
    }

    private <T> T onPost(String remoteURL,
                         MultivaluedMap<String, String> params,
                         Map<String, String> headerMap, String type,
                         String value, Class<T> classzz) throws Exception {
        // Starts as the raw URL, so the error message still has a URL if the failure comes before
        // the query string is built.
        String targetURL = remoteURL;
        Client client = null;
        try {
            // Blocks for up to 5000 ms when all 1000 clients are borrowed, then throws into the
            // catch below.
            client = getClientPool().borrowObject();

            WebResource webResource = client.resource(remoteURL);
            if (params != null) {
                webResource = webResource.queryParams(params);
            }

            // The full URL including the query string; it is logged with the body and reused in
            // the error message.
            targetURL = webResource.getURI().toString();
            log.info("当前请求:{}\r\n当前参数:{}", targetURL, value);
            WebResource.Builder builder = webResource.getRequestBuilder();
            // Headers are added in the map's iteration order; a null or empty map adds none.
            if (headerMap != null && headerMap.size() > 0) {
                Iterator<Map.Entry<String, String>> iterator =
                    headerMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    builder = builder.header(entry.getKey(), entry.getValue());
                }
            }
            T response = null;
            // A non-empty type is set as the request's content type; a null or empty type posts
            // without setting one here.
            if (!StringUtils.isEmpty(type)) {
                response =
                        builder.type(type).post(classzz, value);
            } else {
                response = builder.post(classzz, value);
            }
            return response;
        } catch (Exception e) {
            System.out.println(String.format("当前请求URL:%1$s\r\nPOST数据:%2$s\r\n返回异常:%3$s",
                                             targetURL, value,
                                             e.getMessage()));
            e.printStackTrace();
            throw e;
        } finally {
            if (client != null) {
                try {
                    getClientPool().returnObject(client);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * GET overloads: unlike doPost, nothing resolves placeholders, so remoteURL must already be a
     * real address.
     */
    public String doGet(String remoteURL) throws Exception {
        return doGet(remoteURL, null, String.class);
    }

    public String doGet(String remoteURL,
                        MultivaluedMap<String, String> params) throws Exception {
        return doGet(remoteURL, params, String.class);
    }

    public <T> T doGet(String remoteURL, MultivaluedMap<String, String> params,
                       Class<T> classzz) throws Exception {
        return doGet(remoteURL, params, null, classzz);
    }

    /**
     * Follows the same borrow, call and return cycle as onPost. The body is converted to classzz,
     * logged through toString and returned.
     */
    public <T> T doGet(String remoteURL, MultivaluedMap<String, String> params,
                       String type, Class<T> classzz) throws Exception {
        String targetURL = remoteURL;
        Client client = null;
        try {
            client = getClientPool().borrowObject();

            WebResource webResource = client.resource(remoteURL);
            if (params != null)
            webResource = webResource.queryParams(params);
            if (!StringUtils.isEmpty(type)) {
                webResource.type(type);
            }
            targetURL = webResource.getURI().toString();

            T response = webResource.get(classzz);
            log.info("当前请求URL:{}\r\n返回数据:{}", targetURL, response.toString());
            return response;
        } catch (Exception e) {
            log.error("当前请求URL:{}\r\n返回异常:{}", targetURL, e.getMessage(), e);
            e.printStackTrace();
            throw e;
        } finally {
            if (client != null) {
                try {
                    getClientPool().returnObject(client);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    e.printStackTrace();
                }
            }
        }
    }
}
