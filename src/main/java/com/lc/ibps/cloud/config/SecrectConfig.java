package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Value;

/**
 * The secrets that GlobalFeignInterceptor puts on outgoing Feign calls.
 */
public class SecrectConfig {

	@Value("${app.secret.inner:}")
	private String innerSecretValue;

	@Value("${app.secret.anonymous:}")
	private String anonymousSecretValue;

	public String getInnerSecretValue() {
		return innerSecretValue;
	}

	public String getAnonymousSecretValue() {
		return anonymousSecretValue;
	}
}
