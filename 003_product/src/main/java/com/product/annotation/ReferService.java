/*
 * Class-level annotation, repeatable through ReferServiceRepeatedValues, whose attributes are all
 * strings. The timeouts are text that defaults to "0" and mediaType defaults to empty, so whatever
 * reads them must parse them.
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
 * 从远程服务读取字段值
 * template: 服务地址(含http),或 {配置项} 从环境配置读取地址
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Repeatable(ReferServiceRepeatedValues.class)
public @interface ReferService {
    String template();

    String table();

    String query();

    String set();

    String connectTimeout() default "0";

    String readTimeout() default "0";

    String mediaType() default "";

    OperationFlag[] operationFlags();
}
