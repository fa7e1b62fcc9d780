package com.lc.ibps.base.core.util;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Reads properties of the running application. Listed in META-INF/spring.factories, so it holds
 * the Environment before any bean, Feign client factory beans included, is created.
 */
public class EnvUtil implements EnvironmentPostProcessor {

	private static ConfigurableEnvironment environment;

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		EnvUtil.environment = environment;
	}

	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		return environment.getProperty(key, type, defaultValue);
	}

	/**
	 * "https://" when server.ssl.enabled is true, else "http://".
	 */
	public static String getProtocol() {
		return getProperty("server.ssl.enabled", Boolean.class, false) ? "https://" : "http://";
	}
}
