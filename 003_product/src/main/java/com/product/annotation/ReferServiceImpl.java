/*
 * Fills properties of a target object by posting a lookup request to a remote HTTP service, driven
 * by ReferService annotations on the bean class itself rather than on its fields. The public
 * onAction reads the single or repeated annotation and calls the private onAction once per list
 * item, or once for a single target. That call checks the operation flags and builds a JSON body
 * of query values plus a comma-separated fields list. It resolves the URL from the annotation or
 * from Spring's environment, posts with optional timeouts and content type, and copies columns of
 * the returned rows into target properties.
 */
package com.product.annotation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.product.component.BaseAnnotationService;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.util.RestBaseUtils;
import com.product.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

public abstract class ReferServiceImpl<T extends RestTemplate> extends BaseAnnotationService<ReferService> {


    /**
     * Supplies the base RestTemplate, which each call passes to RestBaseUtils.withRequestFactory
     * together with a new factory holding the annotation's timeouts.
     */
    protected abstract T getTemplate();



    public ReferServiceImpl() {
        super(ReferService.class);
    }

    /**
     * 数据查询字段值
     */
    private void onAction(ServiceSession session,Object targetObject, ReferService referService, OperationFlag operFlag) throws Exception {
        String tagTemplate = getTemplateUrl(referService);
        String tagTable = referService.table();
        String tagQuery = referService.query();
        String tagSet = referService.set();
        // A timeout of zero or less keeps the request factory's default, as the checks below show.
        Integer connTimeout = TypeUtils.castToInt(referService.connectTimeout());
        Integer readTimeout = TypeUtils.castToInt(referService.readTimeout());
        String mediaType = referService.mediaType();
        OperationFlag[] tagFlags = referService.operationFlags();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (actionFlag == false) {
            return;
        }
        // Query values starting with '$' are read from the target under the name after the '$',
        // and every query key is also listed in fields.
        JSONObject paramsQuery = JSON.parseObject(tagQuery);
        JSONObject paramsSet = JSON.parseObject(tagSet);
        JSONObject paramsObject = new JSONObject();
        List<String> fieldList=new ArrayList<>();
        Set<String> keySet=paramsQuery.keySet();
        for (String key : keySet) {
            fieldList.add(key);
            Object value = paramsQuery.get(key);
            if(value!=null&&value instanceof String){
                String keyValue=(String)value;
                if(keyValue.startsWith("$")){
                    value = onValueGet(targetObject, keyValue.substring(1));
                }
            }
            paramsObject.put(key,value);
        }
        Map<String,String> keyMap=new HashMap<String,String>();
        keySet=paramsSet.keySet();
        for (String key : keySet) {
            String fieldName=paramsSet.getString(key);
            keyMap.put(fieldName,key);
            fieldList.add(fieldName);
        }

        // Query keys come first, then the remote field names from set, joined with commas.
        // Example: query {"id":"$userId"} and set {"userName":"name"} send {"id":userId
        // value,"fields":"id,name"}.
        StringBuffer buffer=new StringBuffer();
        boolean first=true;
        for (String fieldName : fieldList) {
            if(first) {
                buffer.append(fieldName);
                first=false;
            } else{
                buffer.append(",");
                buffer.append(fieldName);
            }
        }
        // Written after the query values, so a query key named fields is overwritten.
        paramsObject.put("fields",buffer.toString());
        T template = getTemplate();
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        if (connTimeout > 0) {
            requestFactory.setConnectTimeout(connTimeout);
        }
        if (readTimeout > 0) {
            requestFactory.setReadTimeout(readTimeout);
        }
        RestTemplate restTemplate = RestBaseUtils.withRequestFactory(template, requestFactory);
        HttpHeaders headers = new HttpHeaders();
        // The content type header is set only when the annotation names a media type.
        if (!StringUtils.isEmpty(mediaType)) {
            MediaType type = MediaType.parseMediaType(mediaType);
            headers.setContentType(type);
        }
        String remoteURL = "";
        String response = "";
        try {
            Map<String, Object> paramsMap = new HashMap<String,Object>();
            // The URL template may use a {session} variable, which is filled with the session
            // serialized to JSON; any other variable has no value, so expand fails.
            paramsMap.put("session",JSON.toJSONString(session));
            UriTemplate uriTemplate = new UriTemplate(tagTemplate);
            try{
                remoteURL = uriTemplate.expand(paramsMap).toString();
            }catch (Exception e){
                // Expansion and request failures are printed and rethrown, so unlike
                // ReferQueryImpl they abort the caller.
                System.out.println(String.format("RemoteURL: %1$s params:%2$s onFaiure for expand:%3$s", tagTemplate, JSON.toJSONString(paramsMap),e.getMessage()));
                throw e;
            }
            HttpEntity<String> postEntity = new HttpEntity<String>(paramsObject.toJSONString(), headers);
            response = restTemplate.postForObject(remoteURL, postEntity, String.class);
        } catch (Exception e) {
            String message="远程请求:---->"+e.getMessage();
            System.out.println(message);
            throw e;
        }
        JSONObject jsonResult = JSON.parseObject(response);
        // Rows are copied only when returncode is "0" and data holds an array under the table
        // name; any other response leaves the target unchanged.
        if (jsonResult.containsKey("returncode") && jsonResult.containsKey("data")) {
            String returnCode = jsonResult.getString("returncode");
            if ("0".equals(returnCode)) {
                JSONObject returnData = jsonResult.getJSONObject("data");
                if (returnData.containsKey(tagTable)) {
                    JSONArray dataList = returnData.getJSONArray(tagTable);
                    // Rows are applied in order, so with several rows the last one's values stay;
                    // columns not named in set are ignored.
                    for (int i = 0; i < dataList.size(); i++) {
                        JSONObject resultRow = dataList.getJSONObject(i);
                        keySet=resultRow.keySet();
                        for (String key : keySet) {
                            if(keyMap.get(key)!=null){
                                onValueSet(targetObject,keyMap.get(key), resultRow.get(key));
                            }
                        }
                    }
                }
            }
        }
    }

    protected static final SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();


    /**
     * 获取注解服务的全路径
     */
    private String getTemplateUrl(ReferService referService) {
        String serviceUrl="";
        try {
            // A template containing "http" is used as it is. Otherwise the text between the first
            // '{' and the next '}' names an environment property whose value becomes the whole
            // URL, so "${svc.url}" reads svc.url. Errors are logged and leave an empty string.
            String urlParam = referService.template();
            if (urlParam.indexOf("http")<0){
                Object obj = SpringContext.getBean("environment");
                if(obj!=null){
                    ConfigurableEnvironment environment = (ConfigurableEnvironment)obj;
                    String propertyName = org.apache.commons.lang.StringUtils.substringAfter(urlParam,"{");
                    propertyName = org.apache.commons.lang.StringUtils.substringBefore(propertyName,"}");
                    serviceUrl = environment.getProperty(propertyName);
                }
            }else{
                serviceUrl = referService.template();
            }
        }catch (Exception e){
            logger.error("getTemplateUrl error:{}",e.getMessage(),e);
        }
        return serviceUrl;
    }

    /**
     * 数据读取表值
     */
    @Override
    public void onAction(ServiceSession session,Object targetObject, OperationFlag operFlag, Class<?> beanClass) throws Exception {

        if(targetObject==null){
            printStack(logger,ReferServiceImpl.class.getSimpleName(),"请求写入对象禁止为空");
            return;
        }
        // The annotation is read from beanClass itself; the repeated container is checked first,
        // and its annotations run in declaration order.
        if (beanClass.isAnnotationPresent(ReferServiceRepeatedValues.class)) {
            ReferServiceRepeatedValues referServiceRepeate= beanClass.getAnnotation(ReferServiceRepeatedValues.class);
            ReferService[] referServices = referServiceRepeate.value();
            for (ReferService referService : referServices) {
                // A list target is handled item by item, giving one HTTP request per item and
                // annotation.
                if(targetObject instanceof List){
                    for (Object dataRow : (List<?>)targetObject) {
                        onAction(session,dataRow,referService,operFlag);
                    }
                }else{
                    onAction(session,targetObject,referService,operFlag);
                }
            }
        }else if (beanClass.isAnnotationPresent(getAnnotationClass())) {
            ReferService referService = beanClass.getAnnotation(getAnnotationClass());
            if(targetObject instanceof List){
                List<?> dataList = (List<?>)targetObject;
                for (Object dataRow : dataList) {
                    onAction(session,dataRow,referService,operFlag);
                }
            }else{
                onAction(session,targetObject,referService,operFlag);
            }
        }
    }
}
