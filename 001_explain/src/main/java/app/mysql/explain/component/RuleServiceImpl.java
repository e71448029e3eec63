/*
 * Stores SQL audit rules through the JDBC component base class and checks SQL text against them.
 * auditSql loads every rule whose typeCode belongs to a rule type with status 1, lets
 * StringUtil.ruleKeyValue report which rules the SQL hits, and parses the text with the Druid
 * MySQL parser only when none of them hit. onNew and onSave stamp key, user and time fields before
 * handing the record to the base insert or update.
 */
package app.mysql.explain.component;

import app.mysql.explain.model.RuleModel;
import app.mysql.explain.utils.ReturnT;
import app.mysql.explain.utils.StringUtil;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlSchemaStatVisitor;
import com.alibaba.druid.sql.parser.ParserException;
import com.alibaba.fastjson.JSONObject;
import com.product.component.JDBCCompomentServiceImpl;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.UniqueID;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.jdbc.core.JdbcTemplate;

public class RuleServiceImpl extends JDBCCompomentServiceImpl<RuleModel> {

    private static final Logger log = LoggerFactory.getLogger(RuleServiceImpl.class);

    /**
     * Bean qualified jdbcMainTemplate; auditSql reads the rule and ruletype tables through it
     * directly.
     */
    @Autowired
    @Qualifier("jdbcMainTemplate")
    private JdbcTemplate jdbcMainTemplate;

    /**
     * collectionName and keyfieldName go to the base class; keyfieldName names the field that
     * onNew fills with a generated id.
     */
    public RuleServiceImpl(FMybatisTemplate mybatisTemplate, String collectionName, String keyfieldName) {
        super(mybatisTemplate, collectionName, keyfieldName);
    }

    protected Document onBeforeRowInsert(Query query, Update update) {

        return null;
    }

    @Override
    public ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject) {
        return super.onQuery(session, paramsObject);
    }

    public ReturnT auditSql(String sql) {
        // 查询某个规则类别 typeCode 下启用的规则
        List<Map<String, Object>> types = jdbcMainTemplate.queryForList("select a.* from rule as a join (select typeCode from ruletype where status=1   ) as b on a.typeCode = b.typeCode");
        // 获取val值比较一下是否存在
        List<String> rList = StringUtil.ruleKeyValue(sql, types);
        // Any rule hit fails the audit before parsing, so SQL that both hits a rule and is
        // malformed reports the rule hits, not the format error.
        if (rList.size() > 0) {
            return ReturnT.define(0, "审计失败").put(StringUtil.FAIL, rList);
        }
        List<SQLStatement> stmtList;
        try {
            // The text may hold several statements; a ParserException on any of them fails the
            // whole audit.
            stmtList = SQLUtils.parseStatements(sql, "mysql");
        } catch (ParserException parseException) {
            return ReturnT.define(0, "审计失败").put(StringUtil.FAIL, "SQL 语句格式错误");
        }
        // 待执行的每条单独的sql语句
        log.info("解析出独立sql语句个数:" + stmtList.size());
        // The visitor results are only logged and do not affect the outcome, so any parsable SQL
        // with no rule hit passes.
        for (SQLStatement stmt : stmtList) {
            MySqlSchemaStatVisitor visitor = new MySqlSchemaStatVisitor();
            stmt.accept(visitor);
            log.info("Features : " + visitor.getFeatures());
            log.info("Manipulation : " + visitor.getTables());
            log.info("fields : " + visitor.getColumns());
        }

        return ReturnT.define(1, "审计通过");
    }

    public ServiceResponse onNew(ServiceSession session, JSONObject paramsObject) {
        // A new unique id is written into the key field, replacing any key the caller sent.
        long rid = UniqueID.getUniqueID();
        paramsObject.put(this.getKeyfieldName(), rid);
        // createDate and updateDate share one timestamp in the format yyyy-MM-dd HH:mm:ss, and
        // creator and modifier are both set to the session user.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        paramsObject.put("creator", session.getUser_name());
        paramsObject.put("createDate", currentDate);
        paramsObject.put("modifier", session.getUser_name());
        paramsObject.put("updateDate", currentDate);

        return onInsert(session, paramsObject);
    }

    @Override
    public ServiceResponse onDelete(ServiceSession session, JSONObject paramsObject) {
        return super.onDelete(session, paramsObject);
    }

    // 数据保存
    public ServiceResponse onSave(ServiceSession session, JSONObject paramsObject) {
        // Only updateDate and modifier are refreshed; creator and createDate are passed on exactly
        // as the caller sent them.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        paramsObject.put("updateDate", currentDate);
        paramsObject.put("modifier", session.getUser_name());
        return onUpdate(session, paramsObject);
    }
}
