package com.lc.ibps.cloud.feign.fallback;

import feign.hystrix.FallbackFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

/**
 * Base of the fallback factories that FeignClientFallbackProcessor generates. Its fallback logs
 * the cause and returns the default of each method's return type.
 */
public abstract class ProxyFallbackFactory<T> implements FallbackFactory<T> {
	private static final Logger logger = LoggerFactory.getLogger(ProxyFallbackFactory.class);

	/**
	 * 生成的子类返回feign接口的全路径名
	 */
	public abstract String getClientClassName();

	@SuppressWarnings("unchecked")
	@Override
	public T create(Throwable cause) {
		Class<?> clientType = ClassUtils.resolveClassName(getClientClassName(), null);
		return (T) Proxy.newProxyInstance(clientType.getClassLoader(), new Class<?>[] {clientType}, (proxy, method, args) -> {
			logger.error("Feign client [{}] method [{}] failed, fallback returns the default value.", clientType.getName(), method.getName(), cause);
			Class<?> returnType = method.getReturnType();
			// a one-element array holds the default of a primitive type
			return returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : null;
		});
	}
}
