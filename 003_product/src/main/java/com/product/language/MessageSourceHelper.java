/*
 * Resolves localized messages through a Spring MessageSource held in a static field. An instance
 * setter fills that field, so static callers can use whatever source was injected into an
 * instance.
 */
package com.product.language;

import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.util.StringUtils;

/**
 * 国际化信息读取
 */
public class MessageSourceHelper {

	private static MessageSource messageSource;

	public void setMessageSource(MessageSource messageSource) {
		MessageSourceHelper.messageSource = messageSource;
	}

	/**
	 * 按编码读取信息，找不到时使用默认信息；locale形如zh_CN、en
	 */
	public static String getMessageWithDefault(String code, String defaultMessage, String locale, Object... args) {
		// Until a source is set, the default text is only formatted with the arguments.
		if (messageSource == null) {
			return MessageFormat.format(defaultMessage, args);
		}
		// A blank locale falls back to the JVM default; text like "zh_CN" is parsed into a Locale.
		Locale tagLocale = StringUtils.hasText(locale) ? StringUtils.parseLocale(locale) : Locale.getDefault();
		return messageSource.getMessage(code, args, defaultMessage, tagLocale);
	}
}
