/*
 * Field annotation, repeatable through ReferQueryRepeatedValues, that holds a table name, a query
 * mapping and a set mapping as plain strings. It is not under VerificationBase, so operationFlags
 * is its own attribute and has no default.
 */
package com.product.annotation;

import com.product.service.OperationFlag;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 从其它数据表读取字段值
 * query: {"表字段":"$对象字段"|常量}  set: {"对象字段":"表字段"}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@Documented
@Repeatable(ReferQueryRepeatedValues.class)
public @interface ReferQuery {
    String table();

    String query();

    String set();

    OperationFlag[] operationFlags();
}
