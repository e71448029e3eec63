/*
 * Runs a background loop that blocks on a Redis list for slow-query ids, reads each id's hash of
 * fields, and stores that record through the slow-log service. It also registers the record's
 * host, port and database as a data source when no matching one exists yet. run drives the loop
 * and hands each hash to saveDataSource, which queries the data-source collection before
 * inserting. One session built in the constructor is shared by both inserts, and the loop ends
 * only through the thread's interrupt flag.
 */
package app.mysql.explain.task;

import app.mysql.explain.component.DataSourceServieImpl;
import app.mysql.explain.component.SlowLogServiceImpl;
import app.mysql.explain.model.DataSourceModel;
import app.mysql.explain.model.Slowlog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.product.model.ServiceSession;
import com.product.util.TypeUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.data.redis.core.StringRedisTemplate;

public class Consumer implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(Consumer.class);


    StringRedisTemplate stringRedisTemplate;

    SlowLogServiceImpl slowLogServiceImpl;

    DataSourceServieImpl dataSourceServieImpl;

    ServiceSession session;

    /**
     * rightPop takes from the tail of this list, so items added with a left push come out oldest
     * first.
     */
    String queueKey = "slowsql:queue";

    public Consumer(StringRedisTemplate stringRedisTemplate, SlowLogServiceImpl slowLogServiceImpl, DataSourceServieImpl dataSourceServieImpl) {
        this.stringRedisTemplate = stringRedisTemplate;
        this.slowLogServiceImpl = slowLogServiceImpl;
        this.dataSourceServieImpl = dataSourceServieImpl;
        // Both inserts pass this session, so every record this consumer writes carries ent_id
        // zero.
        this.session = new ServiceSession();
        this.session.setEnt_id(0l);
    }

    @Override
    public void run() {

        logger.info("---> 收集慢查询日志处理任务已经启动 ... ");

        while (true) {
            try {
                // Checked at the start of each pass, so an interrupt, such as the one shutdownNow
                // sends, ends the loop through the InterruptedException catch below.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                try {
                    //从队列中阻塞取出一个sqlId
                    String sqlId = stringRedisTemplate.boundListOps(queueKey).rightPop(0, TimeUnit.SECONDS);
                    logger.info("---> 当前处理sqlId:{}", sqlId);
                    // A null or blank id skips the record, and the finally block still unbinds the
                    // connection before the next pass.
                    if (StringUtils.isBlank(sqlId))
                        continue;
                    //读取该sqlId对应的慢查询数据并保存
                    Map<Object, Object> dataMap = stringRedisTemplate.boundHashOps("slowsql:" + sqlId).entries();
                    // The hash is serialized to JSON and parsed back so the slow-log service
                    // receives a JSONObject; the same raw map is also cast into both a Slowlog and
                    // a DataSourceModel.
                    String mapString = JSON.toJSONString(dataMap);
                    slowLogServiceImpl.onInsert(session, JSONObject.parseObject(mapString));
                    Slowlog slowLog = TypeUtils.cast(dataMap, Slowlog.class, null);
                    DataSourceModel model = TypeUtils.cast(dataMap, DataSourceModel.class, null);
                    saveDataSource(slowLog, model, dataMap);
                } finally {
                    // Runs on every pass, skipped ones included, releasing the connection bound to
                    // this thread so the loop does not hold it between pops.
                    RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
                }
            } catch (InterruptedException ie) {
                break;
            } catch (Exception e) {
                // Any other failure, such as a missing ip or port in saveDataSource, is logged and
                // the loop moves on to the next id.
                logger.error(e.getMessage(), e);
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }
    }


    /**
     * ip and port are read from the raw hash and must be present there, while the database name
     * comes from the cast Slowlog; the three together form the lookup key.
     */
    private void saveDataSource(Slowlog slowLog, DataSourceModel model, Map<Object, Object> dataMap) {
        String ip = dataMap.get("ip").toString();
        String port = dataMap.get("port").toString();
        String dbname = slowLog.getDatabaseName();
        Criteria criteria =
                Criteria.where("ip").is(ip).
                        and("port").is(port).
                        and("db").is(dbname);
        Query query = new Query(criteria);
        List<Map<String, Object>> list = dataSourceServieImpl.getTemplate().select(query,dataSourceServieImpl.getCollectionName());
        // Only an empty result inserts; one or more matches leave the collection unchanged. Code
        // and name are both ip, dash, database, so ip h1 and database shop give h1-shop, and the
        // slow log's creation date fills both date fields.
        if (list.size() == 0) {
            model.setCode(ip + "-" + slowLog.getDatabaseName());
            model.setCreateDate(slowLog.getCreateDate());
            model.setDb(dbname);
            model.setDbType("MYSQL");
            model.setIp(ip);
            model.setName(ip + "-" + slowLog.getDatabaseName());
            model.setPort(port);
            model.setUpdateDate(slowLog.getCreateDate());
            dataSourceServieImpl.onInsert(session, TypeUtils.cast(model, JSONObject.class, new ParserConfig()));
        }
    }
}
