/*
 * Runtime field rule meta-annotated with VerificationBase. Spring's merged-annotation lookup
 * reports its operationFlags and message as VerificationBase's own values.
 */
package com.product.annotation;

import com.product.service.OperationFlag;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * 数据必须为true
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@Documented
@VerificationBase
public @interface AssertTrue {
    // This element has no default, unlike VerificationBase's, so every use must name its
    // operations.
    @AliasFor(annotation = VerificationBase.class, attribute = "operationFlags")
    OperationFlag[] operationFlags();

    @AliasFor(annotation = VerificationBase.class, attribute = "message")
    String message() default "";
}
