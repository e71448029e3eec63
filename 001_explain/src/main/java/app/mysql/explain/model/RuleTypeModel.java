/*
 * Lombok accessors for a rule type; status is a boxed Integer, so an unset value reads as null,
 * not 0.
 */
package app.mysql.explain.model;

/**
 * SQL审计规则类别(表 ruletype)
 */
@lombok.Data
public class RuleTypeModel {

    private Long id;

    private String typeCode;

    private String typeName;

    /**
     * 1 启用
     */
    private Integer status;

    private String creator;

    private String createDate;

    private String modifier;

    private String updateDate;

    private Long entId;
}
