/*
 * Lombok accessors; timings are boxed Doubles and row counts boxed Longs, so an absent value stays
 * null rather than zero.
 */
package app.mysql.explain.model;

/**
 * 慢查询日志(表 slowlog), 字段同 Redis 哈希 slowsql:{sqlId}
 */
@lombok.Data
public class Slowlog {

    private Long id;

    private String sqlId;

    private String ip;

    private String port;

    private String databaseName;

    private String userHost;

    private Double queryTime;

    private Double lockTime;

    private Long rowsSent;

    private Long rowsExamined;

    private String sqlText;

    private String createDate;

    private Long entId;
}
