/*
 * Once its dependencies are injected, submits Consumer tasks to the shared pool, each given the
 * Redis template and both services. The loop bound of 1 starts exactly one consumer; raising it
 * adds consumers that all pop the same queue.
 */
package app.mysql.explain.task;

import app.mysql.explain.component.DataSourceServieImpl;
import app.mysql.explain.component.SlowLogServiceImpl;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class ExecutorTask {

    @Autowired
    private ExecutorManager executors;


    @Autowired
    StringRedisTemplate stringRedisTemplate;

    @Autowired
    DataSourceServieImpl dataSourceServieImpl;

    @Autowired
    SlowLogServiceImpl slowLogServiceImpl;


    @PostConstruct
    public void initialize() {
        for (int i = 0; i < 1; i++) {
            executors.execute(new Consumer(stringRedisTemplate, slowLogServiceImpl,dataSourceServieImpl));
        }
    }



}
