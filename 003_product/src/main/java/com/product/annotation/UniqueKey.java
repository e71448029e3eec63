/*
 * Class-level rule, repeatable through UniqueKeyRepeatedValues and read by UniqueKeyImpl. table
 * and keys are required, message and primaryKey default to empty, and operationFlags must be
 * listed on each use.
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
 * 唯一性校验
 * message 可含 {字段} 占位符; primaryKey 有值时排除该行本身
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Repeatable(UniqueKeyRepeatedValues.class)
public @interface UniqueKey {
    String table();

    String[] keys();

    String message() default "";

    String primaryKey() default "";

    OperationFlag[] operationFlags();
}
