/*
 * Lombok data holder describing a table mapped to a class: names, comment, fields, key and
 * unique-key details, plus key class and annotation type.
 */
package app.mysql.explain.utils;

import java.util.List;

import lombok.Data;

/**
 * 类信息
 */
@Data
public class ClassInfo {

    private String tableName;

    private String className;

    private String classComment;

    private List<FieldInfo> fieldList;

    private String tableKey;

    private List<String> uniqueKeys;

    private List<UniqueKeyInfo> uniqueKeyList;//唯一键信息

    private String keyClass;

    private String annotationType;//注解类型

}
