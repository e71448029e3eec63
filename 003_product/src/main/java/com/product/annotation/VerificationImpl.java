/*
 * Checks and fills the fields of a bean by reflection, driven by annotations on those fields and
 * by the current operation flag. onAction walks the fields declared on the given class and, for
 * each annotation found, calls the matching handler in a fixed order. Each handler first tests
 * whether the annotation's operationFlags include the current flag or All, then reads the value
 * through onValueGet and throws an Exception carrying the annotation's message, or a default text
 * built from the field name. The first failure stops the walk, and onDefaultValue is the one
 * handler that writes, through onValueSet. The static onExistValidator separately checks that a
 * map holds required keys described by a config string.
 */
package com.product.annotation;

import com.alibaba.fastjson.JSONObject;
import com.product.component.BaseAnnotationService;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.util.TypeUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Holds three compiled Pattern objects built once per instance; Pattern is immutable, and each
 * handler that uses one creates its own Matcher per call.
 */
public abstract class VerificationImpl extends BaseAnnotationService<VerificationBase> {

    /**
     * Used only by onAction to report a null target object.
     */
    private static final Logger logger = LoggerFactory.getLogger(VerificationImpl.class);

    /**
     * Local part of word characters joined by single hyphens or dots, then @, then letter-or-digit
     * parts separated by a dot or hyphen and ending in a dot plus a letter-or-digit part.
     */
    private final String ruleEMail = "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$";

    /**
     * Applied with matches() in onPhone, so the whole value must be one of the listed
     * three-character prefixes followed by exactly eight digits.
     */
    private final String rulePhone = "^(13[0-9]|14[5|7]|15[0|1|2|3|4|5|6|7|8|9]|18[0|1|2|3|5|6|7|8|9])\\d{8}$";

    /**
     * Applied with matches() in onIDCard: accepts exactly 15 digits, exactly 18 digits, or 17
     * digits followed by X or x.
     */
    private final String ruleIdCard = "(^\\d{15}$)|(^\\d{18}$)|(^\\d{17}(\\d|X|x)$)";

    private final Pattern pattern = Pattern.compile(ruleEMail);
    private final Pattern patternPhone = Pattern.compile(rulePhone);

    private final Pattern patternIdCard = Pattern.compile(ruleIdCard);


    public VerificationImpl() {
        super(VerificationBase.class);
    }

    /**
     * Overload for a fastjson JSONObject, which is itself a Map<String, Object>; messages use the
     * fixed tag name 请求参数.
     */
    public static void onExistValidator(JSONObject paramsObject, String fieldConfig) throws Exception {
        onExistValidator(paramsObject, "请求参数", fieldConfig);
    }

    // fieldConfig: groups separated by ';', alternatives within a group by '|', each entry "field" or "field:message"
    @SuppressWarnings({"rawtypes", "unused"})
    public static void onExistValidator(Map<String, Object> paramsObject, String tagName, String fieldConfig) throws Exception {
        // Example: fieldConfig "a|b:need b;c" gives groups "a|b:need b" and "c". With params {b}
        // the first group passes because b is present, then the second finds no c and throws in
        // the single-field format. With params {} the first group collects the default text for a
        // plus "need b" and throws in the 之一 format, joined with 、. A null fieldConfig fails on
        // split; an empty one still yields one group that requires the empty key.
        List<String> configList = Arrays.asList(fieldConfig.split(";"));
        for (String action : configList) {
            List<String> itemList = Arrays.asList(action.split("\\|"));
            // found becomes true once any alternative in the group is present; texts for the
            // missing alternatives are still collected but used only when none is found.
            boolean found = false;
            List<String> messageList = new ArrayList<>();
            for (String orItem : itemList) {
                // split drops trailing empty parts, so "a:" gives one part and takes the default
                // message, ":" gives no parts and is skipped, and "a:x:y" uses only "x" as the
                // message.
                List<String> childList = Arrays.asList(orItem.split(":"));
                if (childList.size() > 1) {
                    String fieldName = childList.get(0);
                    String fieldMsg = childList.get(1);
                    if (!paramsObject.containsKey(fieldName)) {
                        messageList.add(fieldMsg);
                    } else {
                        found = true;
                    }
                } else if (childList.size() > 0) {
                    String fieldName = childList.get(0);
                    if (!paramsObject.containsKey(fieldName)) {
                        messageList.add(String.format("%1$s必须包含字段:%2$s", tagName, fieldName));
                    } else {
                        found = true;
                    }
                }
            }
            // The group fails only when no alternative matched, and the exception leaves later
            // groups unchecked. A group made only of skipped entries such as ":" keeps found false
            // with an empty message list, so it still throws.
            if (!found) {
                String messageFormat = "%1$s必须包含参数: %2$s";
                // Two or more collected messages can only come from two or more missing
                // alternatives, so the text gains the 之一 suffix; one message uses the plain
                // format.
                if (messageList.size() > 1) {
                    messageFormat = "%1$s必须包含参数: %2$s 之一";
                }
                throw new Exception(String.format(messageFormat, tagName, String.join("、", messageList)));
            }
        }
    }

    /**
     * Fails when a field that must be absent for this operation holds a value; a null value
     * passes.
     */
    protected void onNull(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        // Callers must pass only fields carrying Null, as onAction does; otherwise getAnnotation
        // returns null and the next line fails.
        Null nullAnnotation = field.getAnnotation(Null.class);
        OperationFlag[] tagFlags = nullAnnotation.operationFlags();
        String tagMessage = nullAnnotation.message();
        // The rule is active only when one of the annotation's flags equals operFlag or is
        // OperationFlag.All, so an empty operationFlags array leaves it inactive. operFlag must
        // not be null, since equals is called on it. Every handler below applies this same test
        // before reading the field.
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        if (value != null) {
            // StringUtils.isEmpty treats null and "" alike, so an annotation with an empty message
            // falls back to the text built from the field name; the other handlers pick their
            // message the same way.
            if (StringUtils.isEmpty(tagMessage)) {
                throw new Exception(field.getName() + "数据必须为空");
            } else {
                throw new Exception(tagMessage);
            }
        }
    }

    /**
     * Fails when an active rule finds a null value. onAction runs it before onDefaultValue, so a
     * null field carrying both NotNull and DefaultValue throws before any default could be filled
     * in.
     */
    protected void onNotNull(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        NotNull notNullAnnotation = field.getAnnotation(NotNull.class);
        OperationFlag[] tagFlags = notNullAnnotation.operationFlags();
        String tagMessage = notNullAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        if (value == null) {
            if (StringUtils.isEmpty(tagMessage)) {
                throw new Exception(field.getName() + "数据不允许为空");
            } else {
                throw new Exception(tagMessage);
            }
        }
    }

    protected void onAssertTrue(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        AssertTrue assertAnnotation = field.getAnnotation(AssertTrue.class);
        OperationFlag[] tagFlags = assertAnnotation.operationFlags();
        String tagMessage = assertAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = field.getName() + "数据必须为true";
        // A null value is accepted; the assertion is applied only once a value is present.
        if (value == null) {
            return;
        } else {
            if (value instanceof Boolean) {
                Boolean boolValue = (Boolean) value;
                if (!boolValue.equals(true)) {
                    error = true;
                }
            } else {
                // Any non-Boolean value fails, so a String "true" or an Integer 1 does not count
                // as true.
                error = true;
            }
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    protected void onAssertFalse(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        AssertFalse assertAnnotation = field.getAnnotation(AssertFalse.class);
        OperationFlag[] tagFlags = assertAnnotation.operationFlags();
        String tagMessage = assertAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = field.getName() + "数据必须为false";
        // As in onAssertTrue, null passes, while any non-Boolean value, such as the String
        // "false", fails.
        if (value == null) {
            return;
        } else {
            if (value instanceof Boolean) {
                Boolean boolValue = (Boolean) value;
                if (!boolValue.equals(false)) {
                    error = true;
                }
            } else {
                error = true;
            }
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Inclusive lower bound compared with BigDecimal precision, unlike onMin, which compares
     * Doubles.
     */
    protected void onDecimalMin(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        DecimalMin minAnnotation = field.getAnnotation(DecimalMin.class);
        OperationFlag[] tagFlags = minAnnotation.operationFlags();
        String tagMessage = minAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String tagValue = minAnnotation.value();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = field.getName() + "数据大于最小值" + tagValue;
        if (value == null) {
            return;
        } else {
            BigDecimal valueSet = TypeUtils.castToBigDecimal(value);
            BigDecimal valueTag = TypeUtils.castToBigDecimal(tagValue);
            // compareTo ignores scale, so 1.0 and 1.00 are equal and a value equal to the bound
            // passes; value 0.5 against bound "1" gives -1 and throws.
            if (valueSet.compareTo(valueTag) < 0) {
                error = true;
            }
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    protected void onDecimalMax(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        DecimalMax maxAnnotation = field.getAnnotation(DecimalMax.class);
        OperationFlag[] tagFlags = maxAnnotation.operationFlags();
        String tagMessage = maxAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String tagValue = maxAnnotation.value();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = field.getName() + "数据小于最大值" + tagValue;
        if (value == null) {
            return;
        } else {
            BigDecimal valueSet = TypeUtils.castToBigDecimal(value);
            BigDecimal valueTag = TypeUtils.castToBigDecimal(tagValue);
            // Only compareTo greater than 0 fails, so with bound "10" both 10 and 10.00 pass while
            // 10.01 throws.
            if (valueSet.compareTo(valueTag) > 0) {
                error = true;
            }
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Fills a null field with the annotation's value converted to the field's declared type; a
     * field that already holds a value is left unchanged. There is no message, because this
     * handler writes rather than checks.
     */
    protected void onDefaultValue(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        DefaultValue defaultAnnotation = field.getAnnotation(DefaultValue.class);
        OperationFlag[] tagFlags = defaultAnnotation.operationFlags();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String tagValue = defaultAnnotation.value();
        Object value = onValueGet(targetObject, field.getName());
        if (value == null) {
            @SuppressWarnings("rawtypes") Class type = field.getType();
            // Types are compared with equals, so only these exact classes are filled; any other
            // declared type, subclasses included, stays null.
            if (type.equals(String.class)) {
                onValueSet(targetObject, field.getName(), TypeUtils.castToString(tagValue));
            } else if (type.equals(Boolean.class)) {
                onValueSet(targetObject, field.getName(), TypeUtils.castToBoolean(tagValue));
            } else if (type.equals(Integer.class)) {
                onValueSet(targetObject, field.getName(), TypeUtils.castToInt(tagValue));
            } else if (type.equals(Double.class)) {
                onValueSet(targetObject, field.getName(), TypeUtils.castToDouble(tagValue));
            } else if (type.equals(Float.class)) {
                onValueSet(targetObject, field.getName(), TypeUtils.castToFloat(tagValue));
            } else if (type.equals(BigDecimal.class)) {
                onValueSet(targetObject, field.getName(), TypeUtils.castToBigDecimal(tagValue));
            } else if (type.equals(Date.class)) {
                // Date fields ignore the annotation value and receive the time at which validation
                // runs.
                onValueSet(targetObject, field.getName(), new Date());
            }
        }
    }

    protected void onMin(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Min minAnnotation = field.getAnnotation(Min.class);
        OperationFlag[] tagFlags = minAnnotation.operationFlags();
        String tagMessage = minAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String tagValue = minAnnotation.value();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = field.getName() + "数据大于最小值" + tagValue;
        if (value == null) {
            return;
        } else {
            Double valueSet = TypeUtils.castToDouble(value);
            Double valueTag = TypeUtils.castToDouble(tagValue);
            // Both sides become Double and the bound is inclusive: with bound "5", a value of 5
            // passes and 4.9 throws.
            if (valueSet < valueTag) {
                error = true;
            }
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    protected void onMax(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Max maxAnnotation = field.getAnnotation(Max.class);
        OperationFlag[] tagFlags = maxAnnotation.operationFlags();
        String tagMessage = maxAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String tagValue = maxAnnotation.value();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = field.getName() + "数据小于最大值" + tagValue;
        if (value == null) {
            return;
        } else {
            Double valueSet = TypeUtils.castToDouble(value);
            Double valueTag = TypeUtils.castToDouble(tagValue);
            // Inclusive upper bound on the Double value: with bound "100", 100 passes and 100.5
            // throws.
            if (valueSet > valueTag) {
                error = true;
            }
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    /**
     * Checks the field's value itself, converted to Double, against min and max inclusive, not a
     * character count (onLength does that); with min "1" and max "10", 10 passes while 0 and 12
     * throw.
     */
    protected void onSize(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Size sizeAnnotation = field.getAnnotation(Size.class);
        OperationFlag[] tagFlags = sizeAnnotation.operationFlags();
        String tagMessage = sizeAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String maxValue = sizeAnnotation.max();
        String minValue = sizeAnnotation.min();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = field.getName() + "数据在最小值" + minValue + "最大值" + maxValue + "之间";
        if (value == null) {
            return;
        } else {
            Double valueSet = TypeUtils.castToDouble(value);
            Double valueMax = TypeUtils.castToDouble(maxValue);
            Double valueMin = TypeUtils.castToDouble(minValue);
            // max is tested first, but either branch sets the error; if min were greater than max,
            // every value would fail one test or the other.
            if (valueSet > valueMax) {
                error = true;
            } else if (valueSet < valueMin) {
                error = true;
            }
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    protected void onDigits(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Digits digitsAnnotation = field.getAnnotation(Digits.class);
        OperationFlag[] tagFlags = digitsAnnotation.operationFlags();
        String tagMessage = digitsAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String fraction = digitsAnnotation.fraction();
        String integer = digitsAnnotation.integer();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = field.getName() + "数据在可接受的范围内";
        if (value == null) {
            return;
        } else {
            String valueSet = TypeUtils.castToString(value);
            // Characters are counted on the string form. For "123.45" the last dot is at index 3,
            // giving 3 integer characters and 6 - 3 - 1 = 2 fraction characters; "12345" has no
            // dot, so all 5 are integer and fraction is 0. Everything before the dot counts, so
            // "-12.5" has 3 integer characters.
            int integerDigit = valueSet.lastIndexOf(".") < 0 ? valueSet.length() : valueSet.lastIndexOf(".");
            int fractionDigit = valueSet.length() - integerDigit - (valueSet.lastIndexOf(".") < 0 ? 0 : 1);
            Integer fractionValue = TypeUtils.castToInt(fraction);
            Integer integerValue = TypeUtils.castToInt(integer);
            // The integer count is tested first: with integer "3" and fraction "1", "123.45"
            // passes that test and then throws on its 2 fraction digits.
            if (integerDigit > integerValue) {
                error = true;
            } else if (fractionDigit > fractionValue) {
                error = true;
            }
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    protected void onEMail(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Email emailAnnotation = field.getAnnotation(Email.class);
        OperationFlag[] tagFlags = emailAnnotation.operationFlags();
        String tagMessage = emailAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = field.getName() + "数据必须是正确的eMail格式";
        if (value == null) {
            return;
        } else {
            String valueSet = TypeUtils.castToString(value);
            Matcher matcher = pattern.matcher(valueSet);
            // find() is used rather than matches(), but the ^ and $ anchors in ruleEMail make it
            // test the value as a whole instead of searching it for an address inside.
            if (!matcher.find()) {
                error = true;
            }
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    protected void onLength(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Length lengthAnnotation = field.getAnnotation(Length.class);
        OperationFlag[] tagFlags = lengthAnnotation.operationFlags();
        String tagMessage = lengthAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        String maxValue = lengthAnnotation.max();
        String minValue = lengthAnnotation.min();
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = field.getName() + "数据长度必须在最小值" + minValue + "最大值" + maxValue + "之间";
        if (value == null) {
            return;
        } else {
            String valueSet = TypeUtils.castToString(value);
            Integer valueMax = TypeUtils.castToInt(maxValue);
            Integer valueMin = TypeUtils.castToInt(minValue);
            // Numbers are measured by their text form, and length() counts UTF-16 code units, so a
            // character outside the Basic Multilingual Plane counts as 2. Both bounds are
            // inclusive: min "2" and max "4" accept "abc" but reject "a" and "abcde".
            if (valueSet.length() > valueMax) {
                error = true;
            } else if (valueSet.length() < valueMin) {
                error = true;
            }
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    protected void onNotEmpty(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        NotEmpty notEmptyAnnotation = field.getAnnotation(NotEmpty.class);
        OperationFlag[] tagFlags = notEmptyAnnotation.operationFlags();
        String tagMessage = notEmptyAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        // ObjectUtils.isEmpty is true for null, an empty Optional, a zero-length CharSequence or
        // array, and an empty Collection or Map; anything else counts as present, so a string of
        // spaces passes.
        if (ObjectUtils.isEmpty(value)) {
            if (StringUtils.isEmpty(tagMessage)) {
                throw new Exception(field.getName() + "数据不允许为空");
            } else {
                throw new Exception(tagMessage);
            }
        }
    }

    protected void onIDCard(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        IDCard idCardAnnotation = field.getAnnotation(IDCard.class);
        OperationFlag[] tagFlags = idCardAnnotation.operationFlags();
        String tagMessage = idCardAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = field.getName() + "数据必须是正确的身份证号";
        if (value == null) {
            return;
        } else {
            String valueSet = TypeUtils.castToString(value);
            Matcher matcher = patternIdCard.matcher(valueSet);
            // matches() needs the whole string to fit: 17 digits then x passes, while 16 digits,
            // or 18 digits plus a trailing space, throw.
            if (!matcher.matches()) {
                error = true;
            }
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    protected void onPhone(Object targetObject, Field field, OperationFlag operFlag) throws Exception {
        Phone phoneAnnotation = field.getAnnotation(Phone.class);
        OperationFlag[] tagFlags = phoneAnnotation.operationFlags();
        String tagMessage = phoneAnnotation.message();
        boolean actionFlag = false;
        for (OperationFlag flag : tagFlags) {
            if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
                actionFlag = true;
                break;
            }
        }
        if (!actionFlag) {
            return;
        }
        Object value = onValueGet(targetObject, field.getName());
        boolean error = false;
        String message = field.getName() + "数据必须是正确的手机号";
        if (value == null) {
            return;
        } else {
            String valueSet = TypeUtils.castToString(value);
            Matcher matcher = patternPhone.matcher(valueSet);
            // matches() needs the whole string to fit, so a value with spaces, separators or a
            // leading + throws.
            if (!matcher.matches()) {
                error = true;
            }
        }
        if (error) {
            if (!StringUtils.isEmpty(tagMessage)) {
                message = tagMessage;
            }
            throw new Exception(message);
        }
    }

    @Override
    public void onAction(ServiceSession session, Object targetObject, OperationFlag operFlag, Class<?> beanClass) throws Exception {
        // A null target is only logged through printStack, so the caller gets no exception and no
        // field is checked.
        if (targetObject == null) {
            printStack(logger, "VerificationImpl", "请求写入对象禁止为空");
            return;
        }
        // getDeclaredFields returns only the fields declared on beanClass itself, without
        // inherited ones, and in no guaranteed order.
        Field[] fields = beanClass.getDeclaredFields();
        for (Field field : fields) {
            // For each field the checks run in this fixed order, and the first exception leaves
            // the remaining checks and fields unvisited. DefaultValue runs after every check
            // except Phone and IDCard, so a default filled in during this pass is checked by those
            // two alone.
            if (field.isAnnotationPresent(Null.class)) {
                onNull(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(NotNull.class)) {
                onNotNull(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(AssertTrue.class)) {
                onAssertTrue(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(AssertFalse.class)) {
                onAssertFalse(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(Min.class)) {
                onMin(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(Max.class)) {
                onMax(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(DecimalMin.class)) {
                onDecimalMin(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(DecimalMax.class)) {
                onDecimalMax(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(Size.class)) {
                onSize(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(Digits.class)) {
                onDigits(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(Email.class)) {
                onEMail(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(Length.class)) {
                onLength(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(NotEmpty.class)) {
                onNotEmpty(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(DefaultValue.class)) {
                onDefaultValue(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(Phone.class)) {
                onPhone(targetObject, field, operFlag);
            }
            if (field.isAnnotationPresent(IDCard.class)) {
                onIDCard(targetObject, field, operFlag);
            }
        }
    }
}
