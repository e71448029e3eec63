/*
 * Owns one cached thread pool that runs submitted tasks on reused or new threads. When the bean is
 * destroyed it stops taking tasks, gives running ones up to ten seconds to finish, then interrupts
 * any still running.
 */
package app.mysql.explain.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

@Component
public class ExecutorManager {

    private final ExecutorService threadPool = Executors.newCachedThreadPool();


    public void execute(Runnable task) {
        threadPool.execute(task);
    }

    @PreDestroy
    private void destroy() {
        threadPool.shutdown();
        try {
            threadPool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            threadPool.shutdownNow();
        }
    }
}
