/*
 * Exposes one POST endpoint, reachable at two paths, that takes optional request parameters plus
 * the raw request body. It first makes sure the call has a session ID, then hands the parameters
 * and body to the inherited onRestService and returns its result.
 */
package app.mysql.explain.controller;

import com.product.controller.ProductController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DbToolController extends ProductController {
    private static final Logger log = LoggerFactory.getLogger(DbToolController.class);
    private static final Logger logger = LoggerFactory.getLogger(DbToolController.class);
    /**
     * Spring injects proxies for the servlet request and response that resolve to the current
     * call, so this singleton controller can use them on every request.
     */
    @Autowired
    HttpServletRequest request;
    @Autowired
    HttpServletResponse response;
    @Autowired
    SessionContext sessionContext;

    @RequestMapping(value = {"/rest", "/amp-openapi-service/rest"}, method = RequestMethod.POST)
    public String onRest(@RequestParam(value = "method", required = false) String method
            , @RequestParam(value = "session", required = false) String session
            , @RequestParam(value = "ent_id", required = false) String ent_id
            , @RequestParam(value = "user_id", required = false) String user_id
            , @RequestParam(value = "user_name", required = false) String user_name
            , @RequestParam(value = "encrypt", required = false) String encrypt
            , @RequestParam(value = "locale", required = false) String locale
            , @RequestParam(value = "debugMode", required = false) String debugMode
            , @RequestBody String param) {
        logger.info(String.format("**********:%1$s", request.getRequestURL()));
        // Must run before dispatch: it reuses the JDBC-unrelated JSESSIONID cookie or issues a new
        // one, and binds that ID in SessionHolder for the rest of this request.
        sessionContext.setSessionID();
        // Because this is a RestController, the string from onRestService becomes the response
        // body as is.
        return this.onRestService(method, session, ent_id, user_id, user_name, locale, encrypt, param);
    }

}
