/*
 * Closeable placeholder whose close releases nothing, so try-with-resources use costs nothing.
 */
package app.mysql.explain.table.utils;

import java.io.Closeable;
import java.io.IOException;

public class DefaultTableParser implements Closeable {

    @Override
    public void close() throws IOException {
        // 无需释放任何资源
    }
}
