/*
 * Converts loosely typed JSON request parameters into entity beans by coercing each value to the
 * type of the matching bean field, and fills Spring Data MongoDB Update objects from beans or
 * maps. baseParseBeanObject runs convertBeanJSON, which walks the keys, skips paging and query
 * keys, resolves one-level dotted keys against the declared type of the parent field, and passes
 * values through convertBeanField and onTypeConvert before fastjson builds the bean. The onAssist
 * and onAssistMap overload chains fill in defaults and each ends in one method that chooses set,
 * setOnInsert, unset or no change for a single field. Conversion errors are swallowed, so callers
 * receive the value as far as it got.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.model.AbstractEntityBean;
import com.product.util.SpringContext;
import com.shiji.core.component.BaseComponent;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * T is the entity type of BaseComponent; getBeanClass() from BaseComponent supplies the class that
 * onFieldConvert converts map values against.
 */
@SuppressWarnings("all")
public abstract class BaseServiceImpl<T> extends BaseComponent<T> {

    /**
     * 判断键名是否特殊(非bean属性的字段或函数)
     */
    private boolean isSpecialParamKey(String key) {
        // Matching is case-insensitive, so Page_No is skipped too; skipped keys stay in the JSON
        // with their values untouched.
        if (key.equalsIgnoreCase("fields"))
            return true;
        if (key.equalsIgnoreCase("page_no"))
            return true;
        if (key.equalsIgnoreCase("page_size"))
            return true;
        if (key.equalsIgnoreCase("order_field"))
            return true;
        if (key.equalsIgnoreCase("order_direction"))
            return true;
        // A colon after the first character marks the key special, e.g. name:like; a key starting
        // with a colon has index 0 and is not special.
        if (key.indexOf(":") > 0)
            return true;
        return false;
    }

    /**
     * @param text         json文本
     * @param clazz        bean类型
     * @param newParam     输出json文本
     * @param needConvertKey 是否转换key
     */
    public <X>X baseParseBeanObject(String text, Class<X> clazz, StringBuffer newParam, boolean needConvertKey){
        JSONObject json = JSON.parseObject(text);
        return  baseParseBeanObject(json,clazz,newParam,needConvertKey);
    }

    /**
     * @param json         json对象
     * @param clazz        bean类型
     * @param newParam     输出json文本
     * @param needConvertKey 是否转换key
     */
    public <X>X baseParseBeanObject(JSONObject json, Class<X> clazz, StringBuffer newParam, boolean needConvertKey){
        // The object passed in is changed in place, because convertBeanJSON returns the same
        // instance it was given.
        json = convertBeanJSON(json,clazz, needConvertKey);
        // newParam, when given, receives the JSON after key restructuring and type coercion, which
        // is the form actually bound to the bean.
        if(newParam!=null)
            newParam.append(json.toJSONString());
        return JSON.toJavaObject(json, clazz);
    }

    /**
     * 参数转换
     *
     * @param jsonparam json对象
     * @param cl        bean类型
     * @return 转换后的参数
     */
    private JSONObject convertBeanJSON(JSONObject jsonparam, Class<?> cl, boolean needConvertKey) {
        try {
            // Keys to add or remove are collected and applied after the loop because adding or
            // removing while iterating keySet would be a structural change; replacing the value of
            // an existing key, as the in-loop puts do, is not.
            Set<String> keys = jsonparam.keySet();
            List<String> needRemove = new ArrayList<>();
            List<Map<String,JSONObject>> needAddObjList = new ArrayList<>();
            for (String key : keys) {
                if (isSpecialParamKey(key))
                    continue;
                if (key.contains(".")) {//对象嵌套字段处理
                    // Only the first dot splits the key: addr.city gives parent addr and child
                    // city, while a.b.c is skipped and left as it is.
                    int pointIndex = key.indexOf(".");
                    String parentKey = key.substring(0, pointIndex);
                    String childKey = key.substring(pointIndex + 1);
                    if (key.substring(pointIndex + 1).contains("."))//key中存在两个以上.，暂不处理
                        continue;
                    Map<String,JSONObject> parentKeyMap = new HashMap<>();
                    // getDeclaredField sees only fields declared on cl itself; an unknown parent
                    // throws, and the catch below ends the whole conversion.
                    Field parentKeyField = cl.getDeclaredField(parentKey);
                    parentKeyField.setAccessible(true);
                    Class<?>  childClass= parentKeyField.getType();
                    // The child value is coerced to the type of the child field inside the class
                    // of the parent field, not inside cl.
                    Object formatedValue = convertBeanField(jsonparam.get(key), childClass, childKey);
                    JSONObject tempJSONObject = new JSONObject();
                    tempJSONObject.put(childKey,formatedValue);
                    // With needConvertKey the dotted key becomes a nested object and is removed;
                    // without it the dotted key stays flat and only its value is coerced.
                    if(needConvertKey){
                        parentKeyMap.put(parentKey,tempJSONObject);
                        needAddObjList.add(parentKeyMap);
                        needRemove.add(key);
                    }else{
                        jsonparam.put(key,formatedValue);
                    }
                }  else {//非对象字段处理
                    Object o = jsonparam.get(key);
                    if(o!=null) {
                        Object convertedValue = convertBeanField(o, cl, key);
                        // Only a simple value that conversion actually changed is written back;
                        // nested maps (a JSONObject is a Map) keep their original instance.
                        if (!o.equals(convertedValue) && !(o instanceof Map))
                            jsonparam.put(key, convertedValue);
                    }
                }
            }
            for(Map<String,JSONObject> parentKeyMap : needAddObjList){
                for(Map.Entry<String,JSONObject> entry : parentKeyMap.entrySet()){
                    String parentKey = entry.getKey();
                    JSONObject childObject = entry.getValue();
                    // An existing parent value is cast to JSONObject and the child merged into it;
                    // otherwise the queued child object becomes the parent value, so later
                    // children of that parent merge into it. Example: {addr.city:x, addr.zip:1}
                    // becomes {addr:{city:x, zip:1}}.
                    if(jsonparam.get(parentKey)!=null){
                        Set<String> childKeys = childObject.keySet();
                        for( String childKey : childKeys){
                            Object o = childObject.get(childKey);
                            ((JSONObject)jsonparam.get(parentKey)).put(childKey,o);
                        }
                    }else {
                        jsonparam.put(parentKey, childObject);
                    }
                }
            }
            for(String delkey : needRemove)
                jsonparam.remove(delkey);
        } catch (Exception ex) {
            // A failure stops at the current key; the object is returned with in-place changes
            // made so far, while queued nested objects and removals are not applied.
            ex.printStackTrace();
        }
        return jsonparam;
    }

    /**
     * 根据bean 字段匹配类型
     *
     * @param obj 参数
     * @param cl  bean类型
     * @param key 键名(bean fieldName)
     * @return 转换后的参数
     */
    private Object convertBeanField(Object obj, Class<?> cl, String key) {
        // When no field of that name is found the value passes through unconverted.
        Field fld = AbstractEntityBean.fetchDeclaredField(cl, key);
        if (fld == null)
            return obj;
        if (!isSimpleType(obj))
            return obj;

        // Both types are reduced to lowercase simple names: java.lang.Integer becomes integer,
        // while a primitive long has no dot and stays long.
        String valueType = obj.getClass().getName().toLowerCase();
        if (valueType.lastIndexOf(".") > 0)
            valueType = valueType.substring(valueType.lastIndexOf(".") + 1);
        String fieldType = fld.getType().getName().toLowerCase();
        if (fieldType.lastIndexOf(".") > 0)
            fieldType = fieldType.substring(fieldType.lastIndexOf(".") + 1);
        // A prefix match keeps the value, so an Integer for an int field passes; a String for a
        // long field gives string, which does not start with long, and goes to onTypeConvert(obj,
        // "long").
        if (!valueType.startsWith(fieldType))
            return onTypeConvert(obj, fieldType);
        return obj;
    }

    /**
     * 是否简单类型
     */
    private boolean isSimpleType(Object o) {
        // Only fastjson objects and arrays count as non-simple; every other value, including null,
        // is treated as simple.
        if (o instanceof JSONObject)
            return false;
        if (o instanceof JSONArray)
            return false;
        return true;
    }

    /**
     * 通过beanname获取 spring 里面的 bean
     *
     * @param beanname beanname
     * @param classzz  class 类型
     */
    public <X> X getBean(String beanname, Class<X> classzz) {
        return SpringContext.getBean(beanname, classzz);
    }

    /**
     * Shortest overload: isOnInsert is false, and the next ones add isUnset false and the same
     * name for reading and writing.
     */
    protected void onAssistMap(Update update, Map<String, Object> dataMap, String fieldName) {
        onAssistMap(update, dataMap, fieldName, false);
    }

    /**
     * This chain passes isUnset as false, so an empty value leaves the update unchanged.
     */
    protected void onAssistMap(Update update, Map<String, Object> dataMap, String fieldName, Boolean isOnInsert) {
        onAssistMap(update, dataMap, fieldName, false, isOnInsert);
    }

    protected void onAssistMap(Update update, Map<String, Object> dataMap, String fieldName, boolean isUnset, Boolean isOnInsert) {
        onAssistMap(update, dataMap, fieldName, fieldName, isUnset, isOnInsert);

    }

    /**
     * Converts against the field named fieldname in getBeanClass(); returning null early keeps
     * convertBeanField from calling getClass on null.
     */
    protected Object onFieldConvert(String fieldname, Object value) {
        if (value == null)
            return null;
        return convertBeanField(value, getBeanClass(), fieldname);
    }

    /**
     * type is the lowercase simple name from convertBeanField and is matched by substring, so
     * integer matches int and both long and Long match long. Empty or null numeric input becomes
     * zero of that type, e.g. "" for a long field yields 0L.
     */
    protected Object onTypeConvert(Object value, String type) {
        try {
            if (type.contains("long"))
                value = StringUtils.isEmpty(value) ? 0L : Long.parseLong(value.toString());
            else if (type.contains("int"))
                value = StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value.toString());
            else if (type.contains("float"))
                value = StringUtils.isEmpty(value) ? 0f : Float.parseFloat(value.toString());
            else if (type.contains("double"))
                value = StringUtils.isEmpty(value) ? 0d : Double.parseDouble(value.toString());
            else if (type.contains("short"))
                value = StringUtils.isEmpty(value) ? (short)0 : Short.parseShort(value.toString());

            // A separate if chain from the numeric one; numeric type names contain none of
            // boolean, date or string, so their parsed value falls through. Booleans accept true
            // or Y in any case; any other non-empty text gives false.
            if (type.contains("boolean")) {
                if (value instanceof Boolean)
                    ;
                else if (StringUtils.isEmpty(value))
                    value = false;
                else
                    value = "true".equalsIgnoreCase(value.toString()) || "Y".equalsIgnoreCase(value.toString());
            }

            else if (type.contains("date")) {
                // An empty value becomes the Integer 0, not a Date.
                if (StringUtils.isEmpty(value))
                    value = 0;
                else {
                    String s = value.toString();
                    // A dash or slash after the first character marks formatted text; otherwise
                    // the text is read as epoch milliseconds.
                    if (s.indexOf("-")>0 || s.indexOf("/")>0) {
                        // 带时区的时间(Z或±hh:mm)按其时区解析
                        String zone = null;
                        // A trailing Z means UTC; an offset such as +08:00 after a T part becomes
                        // zone GMT+08:00 and is cut off, so the rest parses in that zone. Without
                        // either, the JVM default zone applies.
                        if(s.endsWith("Z")) {
                            zone = "GMT";
                            s = s.replace("Z","");
                        } else if (s.matches(".+T.+[+-]\\d{2}:\\d{2}")) {
                            zone = "GMT" + s.substring(s.length() - 6);
                            s = s.substring(0, s.length() - 6);
                        }
                        // T and slashes are normalised so one set of patterns covers ISO,
                        // space-separated and slash forms.
                        s = s.replace("T", " ");

                        s = s.replace("/","-");
                        SimpleDateFormat format = null;
                        // The pattern is chosen by length after normalising: up to 10 characters
                        // is date only, up to 19 adds time to seconds, anything longer adds
                        // milliseconds.
                        if (s.length() <= 10)
                            format = new SimpleDateFormat("yyyy-MM-dd");
                        else if (s.length() <= 19) {
                            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        } else {
                            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        }
                        if (zone != null)
                            format.setTimeZone(TimeZone.getTimeZone(zone));
                        value = format.parse(s);
                    }
                    else
                        value = new Date(Long.parseLong(s));
                }
            }

            else if (type.contains("string")) {
                value = String.valueOf(value);
            }
        } catch (Exception e) {
        }
        // On any parse failure the exception is ignored and the value is returned as it stood,
        // which can still be the original string.
        return value;
    }



    /**
     * A null map or missing key changes nothing; an empty value (null or "") unsets only when
     * isUnset; otherwise the value is converted by the type of setFieldName in the bean class and
     * set, or set only on insert. Separate get and set names let the map key differ from the
     * document field.
     */
    protected void onAssistMap(Update update, Map<String, Object> dataMap, String getFieldName, String setFieldName, boolean isUnset, Boolean isOnInsert) {
        if (dataMap == null || !dataMap.containsKey(getFieldName))
            return;
        Object fieldValue = dataMap.get(getFieldName);
        if (StringUtils.isEmpty(fieldValue)) {
            if (isUnset)
                update.unset(setFieldName);
        } else if (isOnInsert)
            update.setOnInsert(setFieldName, onFieldConvert(setFieldName, dataMap.get(getFieldName)));
        else
            update.set(setFieldName, onFieldConvert(setFieldName, dataMap.get(getFieldName)));
    }

    /**
     * Unlike the Update form, a null or empty value is still copied into dataRow.
     */
    protected void onAssistMap(JSONObject dataRow, Map<String, Object> dataMap, String getFieldName, String setFieldName) {
        if (dataMap == null || !dataMap.containsKey(getFieldName))
            return;
        dataRow.put(setFieldName, onFieldConvert(setFieldName, dataMap.get(getFieldName)));
    }


    /**
     * Bean counterpart of the onAssistMap chain, with the same defaults: isOnInsert false, isUnset
     * false, one name for reading and writing.
     */
    protected void onAssist(T bean, Update update, String fieldName) {
        onAssist(bean, update, fieldName, false);
    }

    protected void onAssist(T bean, Update update, String fieldName, Boolean isOnInsert) {
        onAssist(bean, update, fieldName, false, isOnInsert);
    }

    protected void onAssist(T bean, Update update, String fieldName, boolean isUnset, Boolean isOnInsert) {
        onAssist(bean, update, fieldName, fieldName, isUnset, isOnInsert);
    }


    /**
     * Map beans go to onAssistMap, which converts values; for real beans the field value is used
     * as read, without conversion.
     */
    protected void onAssist(T bean, Update update, String getFieldName, String setFieldName, boolean isUnset, Boolean isOnInsert) {

        if (bean instanceof Map) {
            Map<String, Object> objectMap = (Map<String, Object>) bean;
            onAssistMap(update, objectMap, getFieldName, setFieldName, isUnset, isOnInsert);
            return;
        }
        // Only the part after the first dot is looked up, so a.b reads field b while setFieldName
        // can keep the dotted path.
        int pos = getFieldName.indexOf(".");
        if (pos >= 0)
            getFieldName = getFieldName.substring(pos + 1);

        Field field = AbstractEntityBean.fetchDeclaredField(bean.getClass(), getFieldName);
        if (field != null) {
            Object value = null;
            try {
                value = field.get(bean);
            } catch (IllegalAccessException e) {
                // A field that cannot be read counts as empty, so it is unset only when isUnset
                // and otherwise skipped.
                value = null;
            }
            if (StringUtils.isEmpty(value)) {
                if (isUnset)
                    update.unset(setFieldName);
            } else if (isOnInsert)
                update.setOnInsert(setFieldName, value);
            else
                update.set(setFieldName, value);
        }

    }
}
