/*
 * Appends one row as a list of values and one as a map keyed by column name that lacks column "a",
 * and expects a count of two.
 */
package com.product.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** MyArrayTable counts the rows appended to it. */
class MyArrayTableTest {

    @Test
    void appendedRowsAreCounted() {
        MyArrayTable table = new MyArrayTable(new String[]{"a", "b"});
        table.append(Arrays.<Object>asList(1, 2));
        table.append(Collections.<String, Object>singletonMap("b", 3));
        assertEquals(2, table.getRowCount());
    }
}
