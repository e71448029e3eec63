/*
 * Marks a method with a SQL statement string that is retained at runtime, so reflection can read
 * it from the method.
 */
package com.product.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface StatementValue {

    /**
     * 返回SQL语句
     */
    String value();
}
