/*
 * Passes context from a ServiceSession to a SqlSessionTemplate subclass. The one-argument
 * onSetContext copies the session's enterprise, shop, user, enterprise code, app code and data
 * range into inherited setters. It also records the shop code in StaticVariable. The four-argument
 * override takes a SqlSession and the enterprise, shop and user values, builds a parameter map for
 * the setcontext statement, and logs those values. The constructors only forward the factory,
 * executor type and exception translator to the parent.
 */
package com.product.storage.strategy;

import com.alibaba.druid.util.StringUtils;
import com.product.model.ServiceSession;
import com.product.util.StaticVariable;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.cursor.Cursor;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.support.PersistenceExceptionTranslator;

public class MySqlSessionTemplate extends SqlSessionTemplate {

    private static final Logger logger = LoggerFactory.getLogger(MySqlSessionTemplate.class);

    public MySqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        super(sqlSessionFactory);
    }

    public MySqlSessionTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType, PersistenceExceptionTranslator exceptionTranslator) {
        super(sqlSessionFactory, executorType, exceptionTranslator);
    }

    public MySqlSessionTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType) {
        super(sqlSessionFactory, executorType);
    }

    /**
     * The session must be non-null, since each of its getters is called directly; the six values
     * go to setters inherited from SqlSessionTemplate.
     */
    public void onSetContext(ServiceSession serviceSession)
    {
        setEntID(serviceSession.getEnt_id());
        setShopCode(serviceSession.getShop_code());
        setUserCode(serviceSession.getUser_code());
        setEntCode(serviceSession.getEntCode());
        setAppCode(serviceSession.getAppCode());
        setDataRangeId(serviceSession.getDataRangeId());
        // Stores the shop code a second time, under a fixed key in StaticVariable, apart from the
        // template's own setter.
        StaticVariable.put("MySqlSessionTemplate.onSetContext.shopCode", serviceSession.getShop_code());
    }

    // Builds the context parameters but does not execute the statement; only logs in the listed cases
    @Override
    public void onSetContext(SqlSession conn, Long entID, String shopCode, String userCode)
    {
        String strStatement = "mybatis.sql.setcontext";
        // entID keeps its camel case while shopcode and usercode are lowercase, so a mapped
        // statement reading this map must use exactly these keys.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("entID", entID);
        params.put("shopcode", shopCode);
        params.put("usercode", userCode);
        // With debug logging enabled, all three values are logged on every call, whether or not
        // they are empty.
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("debugMode no strategy,current entID:%1$s shopCode:%2$s userCode:%3$s", entID, shopCode, userCode));
        } else {
            if ((entID == null) && StringUtils.isEmpty(shopCode) && StringUtils.isEmpty(userCode)) {
                logger.debug(String.format("debugMode Null all,current entID:%1$s shopCode:%2$s userCode:%3$s", entID, shopCode, userCode));
            }
        }
    }

    public <T> Cursor<T> selectCursor(String statement)
    {
        return null;
    }

    public <T> Cursor<T> selectCursor(String statement, Object parameter)
    {
        return null;
    }

    public <T> Cursor<T> selectCursor(String statement, Object parameter, RowBounds rowBounds)
    {
        return null;
    }
}
