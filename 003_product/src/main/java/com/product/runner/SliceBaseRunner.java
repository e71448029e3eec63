/*
 * Once the Spring context has started, looks up the single SliceBase bean and calls its init. It
 * does this only when the bean's class is something other than SliceBase itself.
 */
package com.product.runner;

import com.product.storage.slice.filter.SliceBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 启动时对SliceBase的子类实现进行初始化
 */
@Component
public class SliceBaseRunner implements CommandLineRunner {
    @Autowired
    ApplicationContext context;

    /**
     * Callback used to run the bean.
     *
     * @param args incoming main method arguments
     */
    @Override
    public void run(String... args) throws Exception {
        // A lookup by type throws rather than returning null when no SliceBase bean, or more than
        // one, is defined, and that failure stops startup.
        SliceBase sliceBase = context.getBean(SliceBase.class);
        if (null != sliceBase) {
            String className = sliceBase.getClass().getSimpleName();
            // The simple class name is compared ignoring case, so a plain SliceBase bean skips
            // init and any subclass runs it.
            if (!"SliceBase".equalsIgnoreCase(className)) {
                sliceBase.init();
            }
        }
    }
}
