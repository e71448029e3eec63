/*
 * Stores rule type records through the JDBC component base class, stamping a generated key, user
 * names and timestamps on create and refreshing the modifier and update time on save.
 */
package app.mysql.explain.component;

import app.mysql.explain.model.RuleTypeModel;

import com.alibaba.fastjson.JSONObject;
import com.product.component.JDBCCompomentServiceImpl;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.UniqueID;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bson.Document;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class RuleTypeServiceImpl extends JDBCCompomentServiceImpl<RuleTypeModel> {

    /**
     * collectionName and keyfieldName go to the base class; keyfieldName names the field that
     * onNew fills with a generated id.
     */
    public RuleTypeServiceImpl(FMybatisTemplate mybatisTemplate, String collectionName, String keyfieldName) {
        super(mybatisTemplate, collectionName, keyfieldName);
    }

    protected Document onBeforeRowInsert(Query query, Update update) {

        return null;
    }

    @Override
    public ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject) {
        return super.onQuery(session, paramsObject);
    }

    public ServiceResponse onNew(ServiceSession session, JSONObject paramsObject) {
        // A fresh unique id replaces any key the caller supplied.
        long tid = UniqueID.getUniqueID();
        paramsObject.put(this.getKeyfieldName(), tid);
        // Both dates share one timestamp in the format yyyy-MM-dd HH:mm:ss, and the session user
        // becomes both creator and modifier.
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

    public ServiceResponse onSave(ServiceSession session, JSONObject paramsObject) {
        // Only updateDate and modifier change on save; the creation fields are passed on as the
        // caller sent them.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        paramsObject.put("updateDate", currentDate);
        paramsObject.put("modifier", session.getUser_name());
        return onUpdate(session, paramsObject);
    }
}
