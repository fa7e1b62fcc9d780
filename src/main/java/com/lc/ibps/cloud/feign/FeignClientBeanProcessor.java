package com.lc.ibps.cloud.feign;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Adjusts a Feign client factory bean before its client is built.
 */
public interface FeignClientBeanProcessor {

	void processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory);
}
