/*
 * Lombok accessors for one audit rule row; the tests tie a rule to its type through typeCode.
 */
package app.mysql.explain.model;

/**
 * SQL审计规则(表 rule)
 */
@lombok.Data
public class RuleModel {

    private Long id;

    private String typeCode;

    private String typeName;

    private String ruleValue;

    private String creator;

    private String createDate;

    private String modifier;

    private String updateDate;

    private Long entId;
}
