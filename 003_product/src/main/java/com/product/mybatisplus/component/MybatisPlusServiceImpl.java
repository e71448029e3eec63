/*
 * Generic CRUD service over a MyBatis-Plus mapper that wraps each result in a ServiceResponse. The
 * constructor resolves the entity class from the subclass's generic arguments, and query and save
 * copy the incoming object into that class before building conditions or merging with a stored
 * row. Table name, order column and primary key are found through @TableName, MyBatis-Plus
 * TableInfo and @TableId fields read by reflection. Most failures become a ServiceResponse with
 * code 10000 rather than an exception.
 */
package com.product.mybatisplus.component;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.product.exception.ServiceRuntimeException;
import com.product.model.BaseQueryModel;
import com.product.model.BeanConstant;
import com.product.model.ServiceResponse;
import com.product.mybatisplus.mapper.CommonMapper;
import com.product.util.CopyUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * MyBatis-Plus封装Service
 *
 */
public abstract class MybatisPlusServiceImpl<M extends CommonMapper<T>, T> extends ServiceImpl<M, T> {

    @Autowired
    protected M commonMapper;
    /**
     * Resolved once in the constructor; it drives the copies, the table-name lookup and the
     * table-metadata lookup.
     */
    private Class<T> entityClass;

    /**
     * 获取实体类
     */
    @SuppressWarnings("unchecked")
    public MybatisPlusServiceImpl() {
        // Requires the concrete subclass to extend this class directly with real type arguments;
        // for example, UserService extends MybatisPlusServiceImpl<UserMapper, User> gives User as
        // argument index 1.
        Type[] types = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments();
        this.entityClass = (Class<T>) types[1];
    }

    /**
     * 约定：
     * 条件属性：必须继承BaseQueryModel
     * 结果数组名：表名
     *
     * @param entityVo
     */
    public ServiceResponse onQuery(T entityVo) {
        // 校验
        if (!(entityVo instanceof BaseQueryModel)) {
            // The query object must also be a BaseQueryModel so it can carry paging and sort
            // fields alongside the entity properties.
            throw new RuntimeException("实体类" + entityClass.getName() + "未继承BaseQueryModel");
        }
        // 分页条件类型转换
        BaseQueryModel pageCondition = (BaseQueryModel) entityVo;
        // entityVo -> entity
        T entity = CopyUtil.copy(entityVo, entityClass);
        // 执行查询
        QueryWrapper queryWrapper = new QueryWrapper();
        // Non-null properties of the copied entity become equality conditions in the WHERE clause.
        queryWrapper.setEntity(entity);
        // 排序 asc-正序;desc-倒序
        String orderColumn = getOrderColumn(pageCondition.getOrder_field());
        // Only a case-insensitive "desc" sorts descending; any other or empty direction sorts
        // ascending, and a null column makes the condition false so no ORDER BY is added.
        if (!StringUtils.isEmpty((pageCondition.getOrder_direction()))
                && "desc".equals(pageCondition.getOrder_direction().toLowerCase())) {
            queryWrapper.orderByDesc(orderColumn != null, orderColumn);
        } else {
            queryWrapper.orderByAsc(orderColumn != null, orderColumn);
        }
        // 分页
        Page page = null;
        // Both page number and size must be present, otherwise the BeanConstant defaults are used
        // for both.
        if (null != pageCondition.getPage_no() && null != pageCondition.getPage_size()) {
            page = new Page(pageCondition.getPage_no(), pageCondition.getPage_size());
        } else {
            page = new Page(BeanConstant.QueryPage.DEFAULT_PAGENO, BeanConstant.QueryPage.DEFAULT_PAGESIZE);
        }
        // 查询
        IPage<T> resultPage = commonMapper.selectPage(page, queryWrapper);
        JSONObject resultJson = new JSONObject();
        // Records are returned under the lowercased table name, with the total row count beside
        // them.
        resultJson.put(getTableName(), resultPage.getRecords());
        resultJson.put("total_results", resultPage.getTotal());

        return ServiceResponse.buildSuccess(resultJson);
    }

    public ServiceResponse onInsert(T entityVo) {
        // The insert runs outside the try, so a mapper exception propagates instead of becoming a
        // failure response.
        int result = commonMapper.insert(entityVo);
        try {
            // Exactly one affected row counts as success, and the reply maps the key field name to
            // its string value.
            if (result == 1) {
                JSONObject resultJson = new JSONObject();
                resultJson.put(getPrimaryKeyName(entityVo), getPrimaryKeyValue(entityVo));
                return ServiceResponse.buildSuccess(resultJson);
            } else {
                return ServiceResponse.buildFailure(null, "10000", "新增失败!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ServiceResponse.buildFailure(null, "10000", "新增失败->" + e.getMessage());
        }
    }

    public ServiceResponse onUpdate(T entityVo) {
        try {
            // 操作校验
            checkIdExists(entityVo);
            // 按主键更新实体
            int result = commonMapper.updateById(entityVo);
            // Zero affected rows, for example an id with no matching row, yields a failure
            // response.
            if (result > 0) {
                JSONObject resultJson = new JSONObject();
                resultJson.put(getPrimaryKeyName(entityVo), getPrimaryKeyValue(entityVo));
                return ServiceResponse.buildSuccess(resultJson);
            } else {
                return ServiceResponse.buildFailure(null, "10000", "更新失败!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ServiceResponse.buildFailure(null, "10000", "更新失败->" + e.getMessage());
        }
    }

    /**
     * Merges the input into the stored row when its key exists and updates it, otherwise inserts
     * the input as a new row.
     */
    public ServiceResponse onSave(T entityVo) {
        // entityVo -> entity
        T entity = CopyUtil.copy(entityVo, entityClass);
        //存在则更新
        T entityFull = entity;
        Object id = null;
        String keyName = null;
        try {
            List<String> ignoreProperties = new ArrayList<>();
            // Only fields declared on the entity class itself are scanned, not inherited ones.
            for (Field field : entity.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                String fieldName = field.getName();
                Object fieldValue = field.get(entity);
                // 获取主键对应的值
                if (field.isAnnotationPresent(TableId.class)) {
                    keyName = fieldName;
                    if (!StringUtils.isEmpty(fieldValue)) {
                        id = fieldValue;
                        // When a key value is present, the stored row becomes the merge target.
                        entityFull = commonMapper.selectById((Serializable) id);
                        // 主键值在库中不存在时按新增保存
                        if (entityFull == null) {
                            entityFull = entity;
                            // Clearing id makes the save step below insert instead of update.
                            id = null;
                        }
                    }
                }
                // 获取需要忽略的值为null的字段
                if (null == fieldValue) {
                    ignoreProperties.add(fieldName);
                }
            }
            // 忽略null值字段复制
            BeanUtils.copyProperties(entity,entityFull, ignoreProperties.toArray(new String[0]));
            // 保存
            if (StringUtils.isEmpty(id)) {
                commonMapper.insert(entityFull);
            } else {
                commonMapper.updateById(entityFull);
            }
            // Read after saving so a key generated during the insert is included in the reply.
            String keyValue = getPrimaryKeyValue(entityFull);
            JSONObject resultJson = new JSONObject();
            resultJson.put(keyName, keyValue);

            return ServiceResponse.buildSuccess(resultJson);
        } catch (Exception e) {
            e.printStackTrace();
            return ServiceResponse.buildFailure(null, "10000", "保存失败->" + e.getMessage());
        }
    }

    public ServiceResponse onDelete(T entityVo) {
        try {
            // 操作校验
            checkIdExists(entityVo);
            // 根据ID删除
            String id = getPrimaryKeyValue(entityVo);
            // The key is passed as its string form, whatever the field's declared type.
            int result = commonMapper.deleteById(id);
            if (result > 0) {
                JSONObject resultJson = new JSONObject();
                resultJson.put(getPrimaryKeyName(entityVo), id);
                return ServiceResponse.buildSuccess(resultJson);
            } else {
                return ServiceResponse.buildFailure(null, "10000", "删除失败!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ServiceResponse.buildFailure(null, "10000", "删除失败->" + e.getMessage());
        }
    }

    /**
     * 批量插入
     */
    public ServiceResponse onBatchInsert(Collection<T> entryList) {
        // Delegates to ServiceImpl batch insert; only its boolean result decides success or
        // failure.
        boolean status = this.saveBatch(entryList);
        if (status) {
            return ServiceResponse.buildSuccess("操作成功！");
        }
        return ServiceResponse.buildFailure(null, "10000", "操作失败！");
    }

    /**
     * 批量插入或更新
     */
    public ServiceResponse onBatchSave(Collection<T> entryList) {
        // Each entity is inserted or updated by ServiceImpl according to its key.
        boolean status = this.saveOrUpdateBatch(entryList);
        if (status) {
            return ServiceResponse.buildSuccess("操作成功！");
        }
        return ServiceResponse.buildFailure(null, "10000", "操作失败！");
    }

    /**
     * 获取排序字段对应的表列名
     */
    private String getOrderColumn(String orderField) {
        // Returning null makes onQuery skip ordering; an unknown field name also returns null.
        if (StringUtils.isEmpty(orderField)) {
            return null;
        }
        TableInfo tableInfo = TableInfoHelper.getTableInfo(entityClass);
        if (tableInfo == null) {
            return null;
        }
        // Matches either the column or the property name, ignoring case, and always returns the
        // column; for example, userName or USER_NAME resolve to user_name when that property maps
        // to that column.
        if (tableInfo.getKeyColumn() != null && (orderField.equalsIgnoreCase(tableInfo.getKeyColumn())
                || orderField.equalsIgnoreCase(tableInfo.getKeyProperty()))) {
            return tableInfo.getKeyColumn();
        }
        for (TableFieldInfo fieldInfo : tableInfo.getFieldList()) {
            if (orderField.equalsIgnoreCase(fieldInfo.getColumn())
                    || orderField.equalsIgnoreCase(fieldInfo.getProperty())) {
                return fieldInfo.getColumn();
            }
        }
        return null;
    }

    /**
     * 获取实体对应的表名
     */
    private String getTableName() {
        String tableName = null;
        TableName anno = entityClass.getAnnotation(TableName.class);
        // Uses the value of @TableName on the entity class.
        tableName = anno.value();
        return tableName.toLowerCase();
    }

    /**
     * 获取实体主键名
     */
    private String getPrimaryKeyName(T entity) {
        String fieldName = null;
        try {
            // If several fields carry @TableId, the last declared one wins.
            for (Field field : entity.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                // 获取主键key
                if (field.isAnnotationPresent(TableId.class)) {
                    fieldName = field.getName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldName;
    }

    /**
     * 获取实体主键值
     */
    private String getPrimaryKeyValue(T entity) {
        String id = null;
        try {
            for (Field field : entity.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                field.getName();
                Object fieldValue = field.get(entity);
                // 获取主键值
                if (field.isAnnotationPresent(TableId.class) && !StringUtils.isEmpty(fieldValue)) {
                    id = String.valueOf(fieldValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 校验主键
     */
    public void checkIdExists(T entity) {
        String name = this.getPrimaryKeyName(entity);
        String id = this.getPrimaryKeyValue(entity);
        // Rejects a null or empty key with code 10000, naming the key field in the message.
        if (StringUtils.isEmpty(id)) {
            throw new ServiceRuntimeException("10000", String.format("主键[%s]值不能为空", name));
        }
    }
}
