/*
 * Meta-annotation on which the field rules build. It may also sit directly on a field, and by
 * default it applies to every operation with an empty message.
 */
package com.product.annotation;

import com.product.service.OperationFlag;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段校验规则的元注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD})
@Documented
public @interface VerificationBase {
    OperationFlag[] operationFlags() default {OperationFlag.All};

    String message() default "";
}
