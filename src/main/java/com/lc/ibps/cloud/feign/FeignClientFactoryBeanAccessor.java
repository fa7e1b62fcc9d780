/*
 * Reads and writes a named field of an object by reflection, forcing access so that private fields
 * of the bean's class can be used.
 */
package com.lc.ibps.cloud.feign;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 * Reads and writes the fields of the package-private FeignClientFactoryBean.
 */
public class FeignClientFactoryBeanAccessor {

	public static Object getFieldValue(Object bean, String fieldName) {
		return ReflectionUtils.getField(field(bean, fieldName), bean);
	}

	public static void setFieldValue(Object bean, String fieldName, Object value) {
		ReflectionUtils.setField(field(bean, fieldName), bean, value);
	}

	/**
	 * Looked up on every call; findField also searches superclasses, so a field declared in a
	 * parent class is found.
	 */
	private static Field field(Object bean, String fieldName) {
		Field field = ReflectionUtils.findField(bean.getClass(), fieldName);
		ReflectionUtils.makeAccessible(field);
		return field;
	}
}
