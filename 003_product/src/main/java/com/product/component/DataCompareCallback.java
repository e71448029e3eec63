/*
 * Receives the changed rows and the new rows a comparison finds.
 */
package com.product.component;

import java.util.List;
import java.util.Map;

public interface DataCompareCallback {

    void onUpdate(List<Map<String, Object>> dataList);

    void onInsert(List<Map<String, Object>> dataList);
}
