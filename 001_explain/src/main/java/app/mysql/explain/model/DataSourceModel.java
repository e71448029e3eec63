/*
 * Row of the datasource table, mapped from query result maps; ip, port and db build the JDBC URL,
 * and a source lacking any of them gets no pool.
 */
package app.mysql.explain.model;

/**
 * 数据源(表 datasource)
 */
@lombok.Data
public class DataSourceModel {

    private Long id;

    private String code;

    private String name;

    private String ip;

    private String port;

    private String username;

    private String password;

    private String db;

    private String dbType;

    private String creator;

    private String createDate;

    private String modifier;

    private String updateDate;

    private Long ent_id;
}
