package com.lc.ibps.cloud.feign;

import com.lc.ibps.cloud.config.SecrectConfig;
import com.lc.ibps.cloud.feign.fallback.FeignClientFallbackProcessor;
import com.lc.ibps.cloud.feign.interceptor.GlobalFeignInterceptor;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Joins the library into a Spring Boot service: the interceptor, its secrets, and the processors
 * that see each Feign client factory bean before its client is built.
 */
@Configuration(proxyBeanMethods = false)
public class GlobalFeignAutoConfiguration {

	private static final String FEIGN_CLIENT_FACTORY_BEAN = "org.springframework.cloud.openfeign.FeignClientFactoryBean";

	@Bean
	public SecrectConfig secrectConfig() {
		return new SecrectConfig();
	}

	@Bean
	public GlobalFeignInterceptor globalFeignInterceptor() {
		return new GlobalFeignInterceptor();
	}

	@Bean
	public FeignClientFallbackProcessor feignClientFallbackProcessor() {
		return new FeignClientFallbackProcessor();
	}

	@Bean
	public static FeignClientFactoryBeanPostProcessor feignClientFactoryBeanPostProcessor() {
		return new FeignClientFactoryBeanPostProcessor();
	}

	/**
	 * Hands each Feign client factory bean to every FeignClientBeanProcessor bean before its
	 * initialization. The bean factory comes by BeanFactoryAware: autowiring it by type would
	 * create the Feign client factory beans before this post-processor is registered.
	 */
	static class FeignClientFactoryBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {

		private ConfigurableListableBeanFactory beanFactory;

		@Override
		public void setBeanFactory(BeanFactory beanFactory) {
			this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
		}

		@Override
		public Object postProcessBeforeInitialization(Object bean, String beanName) {
			if (FEIGN_CLIENT_FACTORY_BEAN.equals(bean.getClass().getName())) {
				beanFactory.getBeanProvider(FeignClientBeanProcessor.class)
						.forEach(processor -> processor.processFeignClientBean(bean, beanFactory));
			}
			return bean;
		}
	}
}
