/*
 * Gives each request a session ID and keeps a per-session database code in Redis. setSessionID
 * takes the ID from a JSESSIONID cookie, or creates a RandomGUID cookie when none is present, and
 * stores the ID in SessionHolder. getDatabaseCode and setDatabaseCode build the key
 * "dbtool:<sessionID>" from SessionHolder, so setSessionID has to run earlier in the same request.
 * When a new cookie is issued, CORS credential headers are added only for configured origins.
 */
package app.mysql.explain.controller;

import app.mysql.explain.utils.RandomGUID;
import app.mysql.explain.utils.SessionHolder;

import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.stereotype.Component;

@Component
public class SessionContext {
    private static final Logger log = LoggerFactory.getLogger(SessionContext.class);
    @Autowired
    HttpServletRequest request;
    @Autowired
    HttpServletResponse response;
    @Autowired
    protected RedisConnectionFactory connectionFactory;
    // 允许携带会话cookie跨域调用的页面来源(逗号分隔)
    @Value("${mysqlexplain.corsOrigins:}")
    String[] corsOrigins;

    /**
     * Every cookie named JSESSIONID, in any letter case, is passed to SessionHolder.putSession in
     * order. A new ID is created only when none matched or the request had no cookies.
     */
    protected void setSessionID() {
        boolean founded = false;
        Cookie[] cookies = this.request.getCookies();
        if(cookies!=null) {
            for (Cookie cookie : cookies) {
                if ("JSESSIONID".equalsIgnoreCase(cookie.getName())) {
                    log.info("--->Cookie:{}", cookie.getValue());
                    SessionHolder.putSession(cookie.getValue());
                    founded = true;
                }
            }
        }
        if (!founded) {
            String randomGUID = new RandomGUID().toString();
            // Referer is used only when Origin is absent. The check is an exact string match
            // against corsOrigins, so a Referer that includes a path matches only if that exact
            // value is listed.
            String origin = request.getHeader("Origin");
            if (origin==null){
                origin = request.getHeader("Referer");
            }
            if (origin != null && Arrays.asList(corsOrigins).contains(origin)) {
                response.setHeader("Access-Control-Allow-Origin",origin);
                response.setHeader("Access-Control-Allow-Credentials","true");
            }
            // Path "/" makes the browser send the cookie on every path of this application.
            Cookie cookie = new Cookie("JSESSIONID",randomGUID);
            cookie.setPath("/");
            response.addCookie(cookie);
            log.info("--->Cookie:{}", cookie.getValue());
            SessionHolder.putSession(cookie.getValue());
        }
    }

    protected String getSessionID() {
        return SessionHolder.getSession();
    }

    /**
     * Returns false when the bound ID is null or empty.
     */
    protected  boolean isSessionSet(){
        String sessionID = getSessionID();
        if (!StringUtils.isEmpty(sessionID)){
            return true;
        }
        return false;
    }

    /**
     * Returns the code stored for this session, or "" on any failure. A missing key makes conn.get
     * return null, and the String constructor then throws, which the catch turns into "".
     */
    protected String getDatabaseCode() {
        String databaseCode = "";
        RedisConnection conn = this.connectionFactory.getConnection();
        try {
            String sessionID = getSessionID();
            String sessionKey = String.format("dbtool:%1$s", sessionID);
            log.info("读取缓存会话数据库:【{}】", sessionKey);
            byte[] value = conn.get(sessionKey.getBytes());
            databaseCode = new String(value);
            log.info("读取缓存会话数据库:【{}=>{}】", databaseCode, sessionKey);
        } catch (Exception e) {
            log.error("读取会话缓存ID错误:{}", e.getMessage(), e);
            return databaseCode;
        } finally {
            // Runs on every path, including the early return in the catch, so the Redis connection
            // is always released.
            conn.close();
        }
        return databaseCode;
    }

    /**
     * Does nothing when no session ID is bound. Redis errors, and a null databaseCode, are logged
     * and not thrown to the caller.
     */
    public void setDatabaseCode(String databaseCode) {
        String sessionID =  SessionHolder.getSession();
        if (!StringUtils.isEmpty(sessionID)) {
            RedisConnection conn = this.connectionFactory.getConnection();
            try {
                String sessionKey = String.format("dbtool:%1$s", sessionID);
                // The expiry is 24*60*60 = 86400 seconds, and upsert overwrites any earlier value,
                // which also restarts that one-day expiry.
                conn.set(sessionKey.getBytes(), databaseCode.getBytes()
                        , Expiration.seconds(24 * 60 * 60), RedisStringCommands.SetOption.upsert());
                log.info("写入会话数据库:【{}=>{}】到缓存", sessionKey, databaseCode + "");
            } catch (Exception e) {
                log.error("写入会话数据库:【{}=>{}】到缓存错误:{}", sessionID, databaseCode + "", e.getMessage(), e);
            } finally {
                conn.close();
            }
        }
    }
}
