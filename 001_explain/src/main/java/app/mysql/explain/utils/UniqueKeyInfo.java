/*
 * A unique key's name with its column names, read and set through Lombok accessors.
 */
package app.mysql.explain.utils;

import java.util.List;

import lombok.Data;

/**
 * 唯一键信息
 */
@Data
public class UniqueKeyInfo {

    private String keyName;

    private List<String> columnList;

}
