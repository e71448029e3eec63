/*
 * Sets the static message source of MessageSourceHelper through a throwaway instance and checks
 * lookups. With no source the default pattern is formatted. With BaseConfiger's source the code's
 * text wins and unknown codes fall back. The language string selects the locale. The second test
 * restores BaseConfiger's source in finally so later tests see it.
 */
package com.product.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.product.config.BaseConfiger;
import com.product.util.EncryptUtils;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;

/** getMessageWithDefault: text of the code in the message file, else the default, formatted with the arguments. */
class MessageSourceHelperTest {

	@Test
	void lookupsFallBackToTheDefaultText() {
		// Even a new instance's setter changes the shared source that the static lookups read.
		new MessageSourceHelper().setMessageSource(null);
		assertEquals("缺少id", MessageSourceHelper.getMessageWithDefault("50001", "缺少{0}", "zh_CN", "id"));

		new BaseConfiger().onMessageSourceHelper();
		assertEquals("登录会话不存在,请重新登录", MessageSourceHelper.getMessageWithDefault("50001", "缺少{0}", "zh_CN"));
		// A null language still resolves, and both arguments, a string and the number 3, fill the
		// placeholders of the file's text.
		assertEquals("新密碼不能使用多於: 3 個 重覆字母", MessageSourceHelper.getMessageWithDefault("EncryptUtils50009", "x", null, "重覆字母", 3));
		assertEquals("缺少id", MessageSourceHelper.getMessageWithDefault("nope", "缺少{0}", "en", "id"));
	}

	@Test
	void theLanguageChoosesTheLocale() {
		StaticMessageSource source = new StaticMessageSource();
		source.addMessage("EncryptUtils50005", Locale.ENGLISH, "Password needs 8 characters");
		new MessageSourceHelper().setMessageSource(source);
		try {
			// ruler rejects the four-character password: with "en" the English text added above
			// comes back, while for "zh_CN" the source has no entry and EncryptUtils' default text
			// is returned.
			assertEquals("Password needs 8 characters", assertThrows(Exception.class, () -> EncryptUtils.ruler("Ab1#", "en")).getMessage());
			assertEquals("校验规则:密码长度要求最少8位", assertThrows(Exception.class, () -> EncryptUtils.ruler("Ab1#", "zh_CN")).getMessage());
		} finally {
			new BaseConfiger().onMessageSourceHelper();
		}
	}
}
