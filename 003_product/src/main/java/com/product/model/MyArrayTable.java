/*
 * Holds tabular data as a column-name list plus rows, kept either as a list of value lists or as a
 * fastjson JSONArray, and serialized with columns before data. dataType records which form the
 * most recent setter stored (0 for the list, 1 for the JSONArray), and rowCount tracks that form's
 * size. Rows appended from a map are aligned to the columnList order.
 */
package com.product.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Entry list数据结构
 */
@JSONType(orders = {"columnList", "dataList"})
public class MyArrayTable implements Serializable {

    private static final long serialVersionUID = -4751567993271796136L;

    /**
     * 字段
     */
    private List<String> columnList;
    /**
     * 数据
     */
    private List<List<Object>> dataList;
    /**
     * 数据类型，0-普通数组(dataList)，1-JSONArray(dataArray)
     */
    private Integer dataType = 0;
    /**
     * 行数
     */
    private Integer rowCount = 0;

    //数据对象
    private JSONArray dataArray;


    public List<String> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<String> columnList) {
        this.columnList = columnList;
    }

    public Integer getDataType() {
        return dataType;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    public List<List<Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<List<Object>> dataList) {
        this.dataList = dataList;
        this.dataType = 0;
        // rowCount follows the new list's size, so passing null throws a NullPointerException
        // here.
        this.rowCount = dataList.size();
    }

    public JSONArray getDataArray() {
        return dataArray;
    }

    public void setDataArray(JSONArray dataArray) {
        this.dataArray = dataArray;
        this.dataType = 1;
        // The row list is kept, so switching to a JSONArray leaves dataList in place and only the
        // type flag and count change.
        this.rowCount = dataArray.size();
    }

    public MyArrayTable() {
        // Default columns hold a single placeholder name, so a map appended afterwards produces a
        // one-cell row.
        columnList = Arrays.asList("");
        dataList = new ArrayList<>();
    }

    public MyArrayTable(String[] columns) {
        // Arrays.asList wraps the given array, so the column list is fixed-size and shares that
        // array.
        columnList = Arrays.asList(columns);
        dataList = new ArrayList<>();
    }

    public MyArrayTable(List<String> columnList) {
        this.columnList = columnList;
        dataList = new ArrayList<>();
    }

    public void append(List<Object> dataRow) {
        dataList.add(dataRow);
        // Appending updates rowCount from dataList but leaves dataType unchanged.
        rowCount = dataList.size();
    }

    public void append(Map<String, Object> dataMap) {
        List<Object> itemList = new ArrayList<>();
        for (Iterator<String> iterator = columnList.iterator(); iterator.hasNext(); ) {
            String columnName = iterator.next();
            // Absent keys become null cells and keys outside columnList are dropped; for example,
            // columns [a,b] with {b:2,c:3} give the row [null,2].
            if (dataMap.containsKey(columnName))
                itemList.add(dataMap.get(columnName));
            else
                itemList.add(null);
        }
        dataList.add(itemList);
        rowCount = dataList.size();
    }
}
