/*
 * Provides REST endpoints under /mysql that run caller-supplied SQL and return the result rows as
 * a list of column-to-value maps. Each query endpoint checks its parameters, then passes the SQL
 * to ruleService.auditSql, whose ReturnT carries a "code". When that code is 0, the ReturnT itself
 * is returned as the single row. Before a query goes through the dynamicTemplate JdbcTemplate, the
 * db parameter is stored with DynamicDataSourceContextHolder.setDataSourceKey. Problems are
 * reported the same way on every endpoint, as a one-element list holding a map with an "error"
 * key, not as an HTTP error. One further endpoint generates MyBatis artifacts for a table.
 */
package app.mysql.explain.controller;

import app.mysql.explain.component.RuleServiceImpl;
import app.mysql.explain.config.DbToolConfig;
import app.mysql.explain.config.DynamicDataSourceContextHolder;
import app.mysql.explain.utils.MybatisGenrator;
import app.mysql.explain.utils.ReturnT;

import com.product.storage.template.FMybatisTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.mybatis.generator.config.JDBCConnectionConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/mysql")
@RestController
public class MysqlExplainController {
    protected static final Logger logger = LoggerFactory.getLogger("MysqlMainExplainController");
    /**
     * This template is used only after setDataSourceKey(db) has been called, so that each query
     * runs against the database the caller named.
     */
    @Autowired
    @Qualifier(value = "dynamicTemplate")
    private JdbcTemplate jdbcTemplate;
    /**
     * Used only by main/query when no db is given.
     */
    @Autowired
    @Qualifier(value = "jdbcMainTemplate")
    private JdbcTemplate jdbcMainTemplate;
    @Autowired
    @Qualifier("mainStorageOperation")
    FMybatisTemplate mybatisTemplate;
    @Autowired
    @Qualifier(value = "dbtool.rule")
    RuleServiceImpl ruleService;

    @GetMapping(value = "query")
    @ResponseBody
    public List<Map<String, Object>> querydb(String sql, String db) {
        List<Map<String, Object>> listMaps = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isEmpty(sql)) {
            map.put("error", "参数SQL不允许为空");
            listMaps.add(map);
            return listMaps;
        }
        if (StringUtils.isEmpty(db)) {
            map.put("error", "请指定要查询的数据库");
            listMaps.add(map);
            return listMaps;
        }
        ReturnT returnT = ruleService.auditSql(sql);
        int code = (int) returnT.get("code");
        // A code of 0 rejects the SQL. The ReturnT is added directly to the row list, so the
        // client gets the audit result in place of query rows.
        if (code == 0) {
            listMaps.add(returnT);
            return listMaps;
        }
        try {
            // The key is set inside the try, so any exception from choosing the database or from
            // running the query becomes an "error" row.
            DynamicDataSourceContextHolder.setDataSourceKey(db);
            return jdbcTemplate.queryForList(sql);
        } catch (Exception e) {
            map.put("error", e.getMessage());
            logger.info(e.getMessage());
            listMaps.add(map);
            return listMaps;
        }
    }

    @GetMapping(value = "main/query")
    @ResponseBody
    public List<Map<String, Object>> queryversion(String sql, String db) {
        List<Map<String, Object>> listMaps = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isEmpty(sql)) {
            map.put("error", "参数SQL不允许为空");
            listMaps.add(map);
            return listMaps;
        }
        ReturnT returnT = ruleService.auditSql(sql);
        int code = (int) returnT.get("code");
        if (code == 0) {
            listMaps.add(returnT);
            return listMaps;
        }
        if (StringUtils.isEmpty(db)) {
            // This branch has no try/catch, so a query failure here propagates to Spring's error
            // handling and is not turned into an "error" row.
            return jdbcMainTemplate.queryForList(sql);
        } else {
            try {
                DynamicDataSourceContextHolder.setDataSourceKey(db);
                return jdbcTemplate.queryForList(sql);
            } catch (Exception e) {
                map.put("error", e.getMessage());
                logger.info(e.getMessage());
                listMaps.add(map);
                return listMaps;
            }
        }
    }

    /**
     * With no method set, this mapping accepts any HTTP method. It wraps the audited SQL in a
     * subquery and adds a MySQL LIMIT so that only one page comes back.
     */
    @RequestMapping(value = "querysql")
    @ResponseBody
    public List<Map<String, Object>> queryBySQL(String sql, Integer page_no, Integer page_size, String db) {
        List<Map<String, Object>> listMaps = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isEmpty(sql)) {
            map.put("error", "参数SQL不允许为空");
            listMaps.add(map);
            return listMaps;
        }
        if (StringUtils.isEmpty(db)) {
            map.put("error", "请指定要查询的数据库");
            listMaps.add(map);
            return listMaps;
        }
        if (page_no == null || page_size == null) {
            map.put("error", "请指定分页参数page_no和page_size");
            listMaps.add(map);
            return listMaps;
        }
        // The data source key is set before the audit, so it is already set even when the audit
        // then rejects the SQL.
        DynamicDataSourceContextHolder.setDataSourceKey(db);
        logger.info("查询条件:sql [{}],page_no[{}],page_size[{}],", sql, page_no, page_size);

        ReturnT returnT = ruleService.auditSql(sql);
        int code = (int) returnT.get("code");
        if (code == 0) {
            listMaps.add(returnT);
            return listMaps;
        }

        // Worked example: page_no 3 and page_size 20 give offset (3-1)*20 = 40, producing "select
        // * from ( <sql>) ta limit 40,20". A page_no of 1 or below gives offset 0.
        StringBuffer buffer = new StringBuffer("");
        buffer.append("select * from ( ");
        buffer.append(sql);
        buffer.append(") ta limit ");
        // MySQL "limit offset,count": offset of the requested page, then the page size
        int startno = page_no > 1 ? (page_no - 1) * page_size : 0;
        buffer.append(startno);
        buffer.append(",");
        buffer.append(page_size);
        // From here on, sql holds the wrapped, paged statement, and that is what gets logged and
        // executed.
        sql = buffer.toString();
        logger.info("执行MSQL查询语句[{}]", sql);
        try {
            return jdbcTemplate.queryForList(sql);
        } catch (Exception e) {
            map.put("error", e.getMessage());
            logger.info(e.getMessage());
            listMaps.add(map);
            return listMaps;
        }
    }

    @GetMapping(value = "/generator")
    public List<Map<String, Object>> mybatisGenerator(@RequestParam(value = "tablename", required = true) String tablename
            , @RequestParam(value = "objectname", required = true) String objectname
            , @RequestParam(value = "db", required = true) String db
            , HttpServletRequest request, HttpServletResponse response) {
        // DbToolConfig is created here directly, not taken from Spring. It derives the JDBC
        // connection settings for db from mybatisTemplate, and MybatisGenrator uses them to
        // produce the result rows for tablename and objectname.
        DbToolConfig config = new DbToolConfig();
        JDBCConnectionConfiguration jdbcConnectionDynamicConfiguration = config.jdbcConnectionDynamicConfiguration(mybatisTemplate, db);
        return MybatisGenrator.mybatisGenerator(jdbcConnectionDynamicConfiguration, tablename, objectname);
    }

}
