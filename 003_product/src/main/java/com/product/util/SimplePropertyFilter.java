/*
 * Decides, per property, whether fastjson serialization keeps it. Names are lowercased both when
 * added to the two lists and when checked, so matching ignores case. apply keeps unnamed
 * properties, drops any name in the ignore list, and then, if the keep list is non-empty, drops
 * names not in it; an empty keep list admits everything not ignored.
 */
package com.product.util;

import com.alibaba.fastjson.serializer.PropertyFilter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 过滤普通属性
 */
public class SimplePropertyFilter implements PropertyFilter {
    /**
     * Created lazily by getLogger and named after the runtime class, so a subclass logs under its
     * own name.
     */
    protected Logger logger = null;

    public Logger getLogger(){
        if(logger==null)
            logger = LoggerFactory.getLogger(this.getClass().getName());

        return logger;
    }

    public SimplePropertyFilter(String... fields){
        // Both lists must exist before addFilterFields runs; any fields given here become the keep
        // list.
        ignoreList = new ArrayList<String>();
        filterList = new ArrayList<String>();
        this.addFilterFields(fields);
    }
    /**
     * 忽略列表
     */
    private List<String> ignoreList = null;
    /**
     * 保留列表
     */
    private List<String>  filterList = null;

    public void clearFilterFields(){
        filterList.clear();
    }

    public void clearIgnoreFields(){
        ignoreList.clear();
    }
    /**
     * 将指定的字段加入过滤列表，所有未放入过滤列表的字段将被排除
     * @param fields
     */
    public void addFilterFields(String... fields){
        if(fields!=null && fields.length>0){
            for(int i=0;i<fields.length;i++){
                String fieldname = fields[i];
                // Null or empty names are skipped rather than stored.
                if(!StringUtils.isEmpty(fieldname))
                   filterList.add(fieldname.toLowerCase());
            }
        }
    }
    /**
     * 将指定的字段加入忽略列表，所有放入忽略列表的字段将被排除
     * @param fields
     */
    public void addIgnoreFields(String... fields){
        if(fields!=null && fields.length>0){
            for(int i=0;i<fields.length;i++){
                String fieldname = fields[i];
                if(!StringUtils.isEmpty(fieldname))
                    ignoreList.add(fieldname.toLowerCase());
            }
        }
    }

    public boolean apply(Object object, String name, Object value) {
        if(getLogger().isDebugEnabled()){
            getLogger().debug(String.format("Bean:[%1$s] apply:{Object:%2$s,Name%3$s,Value:%4$s}",
                    this.getClass().getCanonicalName(),object.toString(),StringUtils.isEmpty(name)?"":name,value==null?"":value.toString()));
        }

        if(!StringUtils.isEmpty(name)){
            //lower name
            name = name.toLowerCase();
        }else{
            //name is null or ""
            return true;
        }

        //priority 1 check the ignore list
        if(ignoreList.contains(name)){
            // The ignore list wins: a name in both lists is still dropped.
            return false;
        }

        //priority 2 check the filter list
        if(filterList.size()>0 && !filterList.contains(name))
            return false;

        return true;
    }
}
