/*
 * Lombok data holder for one column-to-field mapping: names, type, comment, value, length and
 * not-null flag.
 */
package app.mysql.explain.utils;

import lombok.Data;

/**
 * 字段信息
 */
@Data
public class FieldInfo {

    private String columnName;

    private String fieldName;

    private String fieldClass;

    private String fieldComment;

    private String fieldValue;

    private String fieldLength;

    private Boolean notNull;

}
