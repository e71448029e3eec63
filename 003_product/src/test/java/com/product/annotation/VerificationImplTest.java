/*
 * Drives VerificationImpl through onAction with a null session and the annotated classes below,
 * asserting each refusal's exact message. The rows are JSONObjects except for one plain bean.
 * onExistValidator is tested as a static check of required request parameters. Rules apply only
 * under their listed operationFlags, absent fields are not refused by length or range rules, and
 * @DefaultValue fills in missing values.
 */
package com.product.annotation;

import static com.product.service.OperationFlag.All;
import static com.product.service.OperationFlag.Insert;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;
import com.product.service.OperationFlag;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** VerificationImpl: the required-parameter check and the field rules, as the JDBC component runs them. */
class VerificationImplTest {

    /** A model annotated the way a service's bean class would be. */
    static class DataSourceBean {
        /**
         * id carries no rule and is never checked.
         */
        private Long id;
        @NotNull(operationFlags = {Insert}, message = "数据库编号必填")
        private String code;
        @Length(min = "1", max = "10", operationFlags = {All})
        private String db;
        /**
         * Applies on every operation, so port 0 on Update is refused by this rule.
         */
        @Min(value = "1", operationFlags = {All})
        private Integer port;
        /**
         * The row gains "mysql" only on Insert and only when dbType is absent.
         */
        @DefaultValue(value = "mysql", operationFlags = {Insert})
        private String dbType;
    }

    /** One field per rule; a row holding only notNull/notEmpty/digits passes every rule. */
    static class Rules {
        @Null(operationFlags = {All}) String nul;
        @NotNull(operationFlags = {All}) String notNull;
        @NotEmpty(operationFlags = {All}) String notEmpty;
        @AssertTrue(operationFlags = {All}) Boolean yes;
        @AssertFalse(operationFlags = {All}) Boolean no;
        @Min(value = "10", operationFlags = {All}) Integer min;
        @Max(value = "20", operationFlags = {All}) Integer max;
        @DecimalMin(value = "0.5", operationFlags = {All}) BigDecimal dmin;
        @DecimalMax(value = "9.5", operationFlags = {All}) BigDecimal dmax;
        /**
         * Size here bounds the number's value, not a length: 0.5 and 6 both fall outside 1 to 5.
         */
        @Size(min = "1", max = "5", operationFlags = {All}) Double size;
        /**
         * At most 3 integer digits and 2 fraction digits: 1234 and 12.345 fail, 123.45 passes.
         */
        @Digits(integer = "3", fraction = "2", operationFlags = {All}) BigDecimal digits;
        @Email(operationFlags = {All}) String mail;
        @Length(min = "2", max = "4", operationFlags = {All}) String text;
        @Phone(operationFlags = {All}) String phone;
        @IDCard(operationFlags = {All}) String idCard;
    }

    /** Two rules on one field, and an Integer default on a bean without setters. */
    static class Combined {
        @NotNull(operationFlags = {All}) @Length(min = "2", max = "4", operationFlags = {All}) String code;
        /**
         * With no setters the default still reaches the field, converted from the text "5" to
         * Integer 5.
         */
        @DefaultValue(value = "5", operationFlags = {All}) Integer count;
    }

    final VerificationImpl plugin = new VerificationImpl() {
    };

    /**
     * Returns normally when every applicable rule passes and throws with that rule's message
     * otherwise.
     */
    void check(Object row, OperationFlag flag, Class<?> beanClass) throws Exception {
        plugin.onAction(null, row, flag, beanClass);
    }

    /**
     * Starts from a row that passes every rule, overwrites one field and returns the Insert
     * refusal; refusal("min", 9) gives "min数据大于最小值10".
     */
    String refusal(String field, Object value) {
        JSONObject row = JSONObject.parseObject("{'notNull':'a','notEmpty':'b','digits':123}");
        row.put(field, value);
        return assertThrows(Exception.class, () -> check(row, Insert, Rules.class)).getMessage();
    }

    @Test
    void onExistValidatorNeedsOneFieldOfEveryGroup() throws Exception {
        JSONObject params = JSONObject.parseObject("{'code':'c1','ip':'127.0.0.1','db':'x'}");
        // ';' splits required groups, '|' lists alternatives of which one suffices, and ':' gives
        // a name its label for messages; the group b|db is met by db.
        VerificationImpl.onExistValidator(params, "code:数据库编号;ip:ip地址;b|db");

        params.remove("ip");
        assertEquals("请求参数必须包含参数: ip地址",
                assertThrows(Exception.class, () -> VerificationImpl.onExistValidator(params, "code:数据库编号;ip:ip地址")).getMessage());
        // Neither a nor b is present, so the message lists both alternatives, with b shown by its
        // label.
        assertEquals("请求参数必须包含参数: 请求参数必须包含字段:a、b编号 之一",
                assertThrows(Exception.class, () -> VerificationImpl.onExistValidator(params, "code;a|b:b编号")).getMessage());
    }

    @Test
    void annotatedBeanIsCheckedPerOperationAndGetsDefaults() throws Exception {
        JSONObject row = JSONObject.parseObject("{'code':'c1','db':'dbtool','port':3306}");
        check(row, Insert, DataSourceBean.class);
        assertEquals("mysql", row.get("dbType"));

        JSONObject noCode = JSONObject.parseObject("{'db':'dbtool'}");
        assertEquals("数据库编号必填", assertThrows(Exception.class, () -> check(noCode, Insert, DataSourceBean.class)).getMessage());
        check(noCode, OperationFlag.Update, DataSourceBean.class); // the code rule is Insert-only
        // The row holds only port, and the absent db and code raise nothing on Update.
        assertEquals("port数据大于最小值1",
                assertThrows(Exception.class, () -> check(JSONObject.parseObject("{'port':0}"), OperationFlag.Update, DataSourceBean.class)).getMessage());
    }

    @Test
    void everyRuleOfAFieldIsChecked() {
        // The non-null value abcde still fails the field's second rule, Length 2 to 4.
        assertEquals("code数据长度必须在最小值2最大值4之间",
                assertThrows(Exception.class, () -> check(JSONObject.parseObject("{'code':'abcde'}"), Insert, Combined.class)).getMessage());
    }

    @Test
    void integerDefaultIsSetOnABean() throws Exception {
        Combined bean = new Combined();
        bean.code = "ab";
        check(bean, Insert, Combined.class);
        assertEquals(5, bean.count);
    }

    @Test
    void nullAndBooleanRulesRefuse() {
        assertEquals("nul数据必须为空", refusal("nul", "x"));
        assertEquals("notNull数据不允许为空", refusal("notNull", null));
        assertEquals("notEmpty数据不允许为空", refusal("notEmpty", null));
        // An empty string counts as empty, not only null.
        assertEquals("notEmpty数据不允许为空", refusal("notEmpty", ""));
        assertEquals("yes数据必须为true", refusal("yes", false));
        assertEquals("no数据必须为false", refusal("no", true));
    }

    @Test
    void numberRulesRefuseOutOfRange() {
        assertEquals("min数据大于最小值10", refusal("min", 9));
        assertEquals("max数据小于最大值20", refusal("max", 21));
        // A string value such as "0.49" is compared as a number against 0.5.
        assertEquals("dmin数据大于最小值0.5", refusal("dmin", "0.49"));
        assertEquals("dmax数据小于最大值9.5", refusal("dmax", new BigDecimal("9.51")));
        assertEquals("size数据在最小值1最大值5之间", refusal("size", 0.5));
        assertEquals("size数据在最小值1最大值5之间", refusal("size", 6));
    }

    @Test
    void digitsCountIntegerAndFractionDigits() throws Exception {
        assertEquals("digits数据在可接受的范围内", refusal("digits", 1234));
        assertEquals("digits数据在可接受的范围内", refusal("digits", "12.345"));
        assertDoesNotThrow(() -> check(JSONObject.parseObject("{'notNull':'a','notEmpty':'b','digits':123.45}"), Insert, Rules.class));
    }

    @Test
    void textRulesRefuseBadFormats() {
        assertEquals("mail数据必须是正确的eMail格式", refusal("mail", "a@b"));
        assertEquals("text数据长度必须在最小值2最大值4之间", refusal("text", "a"));
        assertEquals("text数据长度必须在最小值2最大值4之间", refusal("text", "abcde"));
        // A ten-digit value is refused.
        assertEquals("phone数据必须是正确的手机号", refusal("phone", "1380013800"));
        // A 17-character value is refused.
        assertEquals("idCard数据必须是正确的身份证号", refusal("idCard", "11010119900307123"));
    }
}
