/*
 * Static helpers that call REST services through Spring's RestTemplate. The onHttpPost and
 * onHttpGet overloads fill in defaults and then call onHttpRequest. The defaults are trace id 0,
 * 1000 ms connect and read timeouts, a JSON UTF-8 content type, and a session object serialized to
 * JSON as a URI variable. onHttpRequest expands URI template variables, appends the current time
 * zone, copies a RestTemplate onto a per-call SSL request factory and sends the request. On
 * failure, onErrorDiscovery turns the message into a readable form that is printed, and the
 * original exception is rethrown.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.timezone.TimeZoneUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

public class RestBaseUtils {

    /**
     * Looks up the RestTemplate bean from the Spring context on every call, so the context must be
     * running before any request.
     */
    public static RestTemplate getRestTemplate() {
        return SpringContext.getContext().getBean(RestTemplate.class);
    }

    /**
     * A RestTemplate with default settings, built on first use and not managed by Spring.
     */
    private static RestTemplate localTemplate;

    /**
     * onHttpRequest uses this instead of the Spring bean for URLs containing epos under the sit
     * profile.
     */
    public static RestTemplate getLocalRestTemplate() {
        if (localTemplate == null) {
            localTemplate = new RestTemplate();
        }
        return localTemplate;
    }


    /**
     * URL-decodes with the given charset and prints the result. It then maps each remaining %7B,
     * %22, %3A, %2C or %7D back to {, a single quote, :, a comma or }. For example, %257B decodes
     * to %7B, which becomes {. The pattern matches only upper-case escapes, so %7b is left alone.
     * An unsupported charset returns the input unchanged; malformed escapes make the decoder
     * throw.
     */
    public static String onURLDecoder(String remoteURL, String chartSet) {
        String response = remoteURL;

        try {
            response = URLDecoder.decode(remoteURL, chartSet);
            System.out.println(response);
            //匹配%7B,%22,%3A,%2C,%7D
            Pattern pattern = Pattern.compile("(%7B)|(%22)|(%3A)|(%2C)|(%7D)");
            Matcher matcher = pattern.matcher(response);
            StringBuffer buffer = new StringBuffer();

            // appendReplacement copies the text before each match followed by its replacement;
            // appendTail then copies whatever follows the last match.
            while (matcher.find()) {
                if ("%7B".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, "{");
                } else if ("%22".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, "\'");
                } else if ("%3A".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, ":");
                } else if ("%2C".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, ",");
                } else if ("%7D".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, "}");
                }
            }
            matcher.appendTail(buffer);
            return buffer.toString();
        } catch (UnsupportedEncodingException e) {
            return response;
        }
    }


    /**
     * 按共享RestTemplate的配置另建一个使用给定请求工厂的RestTemplate, 共享Bean本身不变
     */
    public static RestTemplate withRequestFactory(RestTemplate shared, ClientHttpRequestFactory requestFactory) {
        // Passing the shared converter list to the constructor gives the copy the same message
        // conversion. The later setters copy the rest of the configuration, and the given factory
        // is set last.
        RestTemplate restTemplate = new RestTemplate(shared.getMessageConverters());
        restTemplate.setInterceptors(shared.getInterceptors());
        restTemplate.setErrorHandler(shared.getErrorHandler());
        restTemplate.setUriTemplateHandler(shared.getUriTemplateHandler());
        restTemplate.setRequestFactory(requestFactory);
        return restTemplate;
    }

    /**
     * 远程异常发现
     */
    public static String onErrorDiscovery(String name, String remoteURL,
                                          String message) {
        // A null message is returned as null. A message matching none of the three known prefixes,
        // or matching a prefix but not its pattern, is returned unchanged.
        if (message == null) {
            return message;
        }
        // Load-balancer failure: the client name captured after the fixed text is combined with
        // name into a "no available service" message.
        if (message.startsWith("com.netflix.client.ClientException")) {
            String patternExpr =
                "com.netflix.client.ClientException:\\s+Load\\s+balancer\\s+does\\s+not\\s+have\\s+available\\s+server\\s+for\\s+client:\\s+(?<servicename>.+)";
            Pattern pattern = Pattern.compile(patternExpr);
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                return String.format("未发现可用的%1$s服务:%2$s", name,
                                  matcher.group("servicename"));
            }

        } else if (message.startsWith("Read timed out executing POST")) {
            //Read timed out executing POST <remoteURL>
            String patternExpr =
                "Read\\s+timed\\s+out\\s+executing\\s+POST\\s*(?<remoteURL>.+)";
            // Timeout on POST: everything after POST is captured as remoteURL and reported
            // together with name.
            Pattern pattern = Pattern.compile(patternExpr);
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                return String.format("执行%1$s远程POST请求【%2$s】超时",  name,
                                  matcher.group("remoteURL"));
            } 

        } else if (message.startsWith("java.lang.IllegalStateException") ||
            message.startsWith("No instances available for")) {
            //java.lang.IllegalStateException: No instances available for debt-service-rest
            //No instances available for debt-service-rest
            System.out.println("run where--->" + message);


            String eurekaServer = "";
            String servicename = "";
            String patternExpr = ".*No\\s+instances\\s+available\\s+for\\s*(?<eurekaServer>.+)";
            Pattern pattern = Pattern.compile(patternExpr);
            Matcher matcher = pattern.matcher(message);

            if (matcher.find()) {
                eurekaServer = matcher.group("eurekaServer");
                patternExpr = "http://(?<servicename>.+)(?<URI>.+)";
                pattern = Pattern.compile(patternExpr);
                matcher = pattern.matcher(remoteURL);
                if (matcher.find()) {
                    servicename = matcher.group("servicename");
                    int position = servicename.indexOf("/");
                    // Only a slash after index 0 cuts the name.
                    if (position > 0) {
                        servicename = servicename.substring(0, position);
                    }
                    //注册中心【Eureka-Server】服务【Debt-Service】【servicename】不可用

                    return String.format("注册中心【%1$s】服务%2$s【%3$s】不可用",
                                      eurekaServer, name, servicename);
                }

            }
        }
        return message;
    }

    /**
     * @param templateURL  REST服务URL
     * @param value  POST json
     */
    @SuppressWarnings("unchecked")
    public static <T, Y> T onHttpPost(String templateURL, Y session,
                                      String value, Class<T> responseType) {
        // Trace id 0 and a null instanceType, so onHttpRequest writes no timing log for this call.
        return onHttpPost(0, templateURL, session, value, responseType, null);
    }

    @SuppressWarnings("unchecked")
    public static <T, Y> T onHttpPost(long traceID, String templateURL,
                                      Y session, String value,
                                      Class<T> responseType) {
        return onHttpPost(traceID, templateURL, session, value, responseType,
                          null);
    }

    @SuppressWarnings("unchecked")
    public static <T, X, Y> T onHttpPost(long traceID, String templateURL,
                                         Y session, String value,
                                         Class<T> responseType,
                                         Class<X> instanceType) {
        // Serializes session to JSON and binds it to the {session} variable of templateURL during
        // expansion in onHttpRequest.
        Map<String, String> paramsMap =
            Collections.singletonMap("session", JSON.toJSONString(session));
        return onHttpPost(traceID, templateURL, paramsMap, value, responseType,
                          instanceType);
    }


    @SuppressWarnings("unchecked")
    public static <T, X> T onHttpPost(long traceID, String templateURL,
                                      Map<String, String> paramsMap,
                                      String value, Class<T> responseType,
                                      Class<X> instanceType) {
        // Fixed 1000 ms connect and read timeouts, a JSON UTF-8 content type, and no callback.
        int connectTimeout = 1000;
        int readTimeout = 1000;
        String mediaType = "application/json; charset=UTF-8";
        return onHttpPost(traceID, connectTimeout, readTimeout, mediaType,
                          templateURL, paramsMap, value, responseType, null,
                          instanceType);
    }

    @SuppressWarnings("unchecked")
    public static <T, X> T onHttpPost(long traceID, int connectTimeout,
                                      int readTimeout, String mediaType,
                                      String templateURL,
                                      Map<String, String> paramsMap,
                                      String value, Class<T> responseType,
                                      RestCallback callback,
                                      Class<X> instanceType) {
        return onHttpRequest("POST", traceID, connectTimeout, readTimeout,
                             mediaType, templateURL, paramsMap, value,
                             responseType, callback, instanceType);
    }

    @SuppressWarnings("unchecked")
    public static <T, X> T onHttpGet(long traceID, int connectTimeout,
                                      int readTimeout, String mediaType,
                                      String templateURL,
                                      Map<String, String> paramsMap,
                                      Class<T> responseType,
                                      RestCallback callback,
                                      Class<X> instanceType) {
        // Passes null as the body, since onHttpRequest sends no entity for GET.
        return onHttpRequest("GET", traceID, connectTimeout, readTimeout,
                             mediaType, templateURL, paramsMap, null,
                             responseType, callback, instanceType);
    }


    @SuppressWarnings("unchecked")
    public static <T, X> T onHttpRequest(String httpMethod,long traceID, int connectTimeout,
                                      int readTimeout, String mediaType,
                                      String templateURL,
                                      Map<String, String> paramsMap,
                                      String value, Class<T> responseType,
                                      RestCallback callback,
                                      Class<X> instanceType) {

        RestTemplate restTemplate = getRestTemplate();
        String remoteURL = templateURL;
        if (paramsMap != null && paramsMap.size() > 0) {
            UriTemplate template = new UriTemplate(templateURL);
            remoteURL = template.expand(paramsMap).toString();
            if (instanceType != null) {
                Logger LOGGER = LoggerFactory.getLogger(instanceType);
                LOGGER.debug(String.format("current transfer:\r\n===============\r\n%1$s\r\n===============\r\n",
                                           remoteURL));
            }
        }

        // A new factory for each call holds this call's timeouts.
        SslClientHttpRequestFactory requestFactory =
            new SslClientHttpRequestFactory();

        // Under the sit profile, URLs containing epos in any case go through the plain local
        // template; withRequestFactory then copies its defaults instead of the bean's.
        if (remoteURL.toLowerCase().contains("epos") &&
            SpringContext.getActiveProfile().equals("sit")) {
            restTemplate = getLocalRestTemplate();
        }

        String timeZone = TimeZoneUtil.getCurrentTimeZone();

        if (!StringUtils.isEmpty(timeZone)) {
            remoteURL = remoteURL + (remoteURL.contains("?") ? "&" : "?") + "timeZone=" + timeZone;
        }

        requestFactory.setConnectTimeout(connectTimeout);
        requestFactory.setReadTimeout(readTimeout);
        // Copying keeps this call's timeouts and factory off the shared bean, so other callers
        // keep their own settings.
        restTemplate = withRequestFactory(restTemplate, requestFactory);

        HttpHeaders headers = new HttpHeaders();
        // A null or empty mediaType falls back to JSON UTF-8; malformed text makes parseMediaType
        // throw before any request is sent.
        if (!StringUtils.isEmpty(mediaType)) {
            MediaType type = MediaType.parseMediaType(mediaType);
            headers.setContentType(type);
        } else {
            MediaType type =
                MediaType.parseMediaType("application/json; charset=UTF-8");
            headers.setContentType(type);
        }
        long startTimeMillis = System.currentTimeMillis();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        T response = null;
        try {
            // Any method other than POST, in any case, is sent as GET without the headers. POST
            // parses value as JSON and sends it re-serialized, so value must be a JSON object, and
            // invalid JSON fails here and goes through the catch.
            if("POST".equalsIgnoreCase(httpMethod)) {
                JSONObject jsonObj = JSONObject.parseObject(value);
                HttpEntity<String> postEntity =
                    new HttpEntity<String>(jsonObj.toString(), headers);

                response = restTemplate.postForObject(remoteURL,
                                                      postEntity,
                                                      responseType);
            }else{
                response = restTemplate.getForObject(remoteURL, responseType);
            }
        } catch (Exception e) {
            // The discovered message is only printed; the original exception is rethrown
            // unchanged.
            System.out.println("远程请求:---->" + e.getMessage());
            String message = onErrorDiscovery("远程请求:---->", remoteURL, e.getMessage());
            System.out.println("远程请求:---->parse---->" + message);
            throw e;
        } finally {
            // Logged in finally, so success and failure both record traceID, URL, start time, end
            // time and elapsed milliseconds. This happens only when instanceType names a logger,
            // and the last timestamp is taken at logging time.
            long endTimeMillis = System.currentTimeMillis();
            if (instanceType != null) {
                Logger LOGGER = LoggerFactory.getLogger(instanceType);

                LOGGER.info(String.format("onHttpPost:traceID->[%1$d] remoteURL->[%2$s] starttime->[%3$s] endtime->[%4$s] usetime->[%5$d] timestamp->[%6$s]",
                                          traceID, remoteURL,
                                          formatter.format(new Date(startTimeMillis)),
                                          formatter.format(new Date(endTimeMillis)),
                                          endTimeMillis - startTimeMillis,
                                          formatter.format(new Date())));
            }

        }
        return response;
    }
}
