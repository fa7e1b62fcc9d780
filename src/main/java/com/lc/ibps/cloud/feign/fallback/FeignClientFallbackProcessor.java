/*
 * Adjusts each Feign client factory bean before the client is built, reading and writing its
 * fields by name through FeignClientFactoryBeanAccessor. Under SSL with no url, it fills the url
 * from the client name. When proxying is enabled, it points name, contextId and path at a
 * configured target. When neither fallback nor fallbackFactory is set, it loads or generates with
 * Javassist a ProxyFallbackFactory subclass for the client interface. If the url was filled or a
 * factory was generated, it registers one instance of the factory as a singleton.
 */
package com.lc.ibps.cloud.feign.fallback;

import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.feign.FeignClientBeanProcessor;
import com.lc.ibps.cloud.feign.FeignClientFactoryBeanAccessor;

import java.util.Arrays;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cglib.core.ReflectUtils;
import org.springframework.util.ClassUtils;

public class FeignClientFallbackProcessor implements FeignClientBeanProcessor {
	private static final Logger logger = LoggerFactory.getLogger(FeignClientFallbackProcessor.class);
	@Override
	public void processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory) {
		if (feignClientFactoryBean == null) {
			return;
		}

		// Set when the url is filled in or a fallback factory is generated; registration at the
		// end is only tried when it is true.
		boolean needRegist = false;
		// 判断是否是https服务
		if(EnvUtil.getProperty("server.ssl.enabled", Boolean.class, false)){
			// A blank url is replaced by the environment protocol joined to the client name. The
			// name used is the one before the proxy step below may rewrite it.
			String url = (String)FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "url");
			if(StringUtil.isBlank(url)) {
				needRegist = true;
				String name = (String)FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "name");
				FeignClientFactoryBeanAccessor.setFieldValue(feignClientFactoryBean, "url", StringUtil.build(EnvUtil.getProtocol(), name));
			}
		}

		// 代理逻辑
		// 是否启用代理
		String propertyPre = "app.proxy.feignclient.";
		if(EnvUtil.getProperty(propertyPre + "enabled", Boolean.class, false)){
			// The exclusions are comma-separated simple interface names, matched exactly with no
			// trimming. With the empty default, split yields a single empty string, which matches
			// no name.
			String[] array = EnvUtil.getProperty(propertyPre + "exclusions", String.class, "").split(",");
			List<String> list = Arrays.asList(array);
			String name = (String)FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "name");
			String path = (String)FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "path");

			Class<?> clientType = (Class<?>)FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "type");

			// For an interface com.x.UserClient this gives "UserClient", which is what the
			// exclusions list must contain.
			String className = clientType.getSimpleName();
			// The key is built from the original name, e.g. name "platform" reads
			// app.proxy.feignclient.platform.target.
			String target = EnvUtil.getProperty(propertyPre + name + ".target", String.class, "");
			if(StringUtil.isNotEmpty(target) && list.indexOf(className) < 0){
				// name and contextId both take the target. path takes
				// app.proxy.feignclient.<name>.path, or an empty string when that property is
				// missing.
				FeignClientFactoryBeanAccessor.setFieldValue(feignClientFactoryBean, "name", EnvUtil.getProperty(propertyPre + name + ".target", String.class, ""));
				FeignClientFactoryBeanAccessor.setFieldValue(feignClientFactoryBean, "contextId", EnvUtil.getProperty(propertyPre + name + ".target", String.class, ""));
				FeignClientFactoryBeanAccessor.setFieldValue(feignClientFactoryBean, "path", EnvUtil.getProperty(propertyPre + name + ".path", String.class, ""));
			}
		}

		// 当fallback和fallbackFactory没有配置的时候, 自动生成FallbackFactory类, 并注册到spring容器中.
		Class<?> fallbackType = (Class<?>)FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "fallback");
		Class<?> fallbackFactoryType = (Class<?>)FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "fallbackFactory");
		// void.class marks both attributes as unset.
		if(fallbackType.equals(void.class) && fallbackFactoryType.equals(void.class)) {
			needRegist = true;
			Class<?> clientType = (Class<?>)FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "type");
			try {
				fallbackFactoryType = getFallbakFactoryClass(clientType.getName());
				FeignClientFactoryBeanAccessor.setFieldValue(feignClientFactoryBean, "fallbackFactory", fallbackFactoryType);
			} catch (CannotCompileException | NotFoundException e) {
				// Javassist's checked exceptions are rethrown unchecked, so a failure here stops
				// processing of the bean.
				throw new RuntimeException(e);
			}
		}

		// 注册到spring容器中
		// A plain fallback without fallback factory leaves nothing to register. The full class name
		// keeps apart factories that share a simple name; a factory that is already a bean, or that
		// an earlier client registered, is not registered again.
		if(needRegist && !fallbackFactoryType.equals(void.class) && beanFactory.getBeanNamesForType(fallbackFactoryType, true, false).length == 0) {
			Object fallbackFactory = ReflectUtils.newInstance(fallbackFactoryType);
			beanFactory.registerSingleton(fallbackFactoryType.getName(), fallbackFactory);
		}
	}

	/**
	 * 获取FallbackFactory类的Class对象
	 * @param clientClassName feign接口的全路径名
	 * @return [feign接口全路径名]$FallbackFactory类
	 */
	private Class<?> getFallbakFactoryClass(String clientClassName) throws CannotCompileException, NotFoundException{
		// For com.x.UserClient this yields com.x.UserClient$FallbackFactory, the binary name of a
		// nested class FallbackFactory inside the interface. Such a class, if present, is loaded
		// instead of generated.
		String fallbakFactoryClassName = StringUtil.build(clientClassName, "$FallbackFactory");
		try{
			// A null class loader makes Spring use its default class loader.
			return ClassUtils.forName(fallbakFactoryClassName, null);
		}catch(ClassNotFoundException e){
			if(logger.isTraceEnabled()){
				logger.trace("Class [{}] cannot found!", fallbakFactoryClassName);
			}
			if(logger.isTraceEnabled()){
				logger.trace("Creating class [{}] by javassit." , fallbakFactoryClassName);
			}
			ClassPool pool = ClassPool.getDefault();
			// 把自身的classloader放置到查找路径上
			pool.insertClassPath(new ClassClassPath(this.getClass()));
			// The default pool is shared across calls, so a class already made for this name by an
			// earlier call is returned here rather than made again.
			CtClass fallbakFactoryClass = pool.getOrNull(fallbakFactoryClassName);
			if(fallbakFactoryClass == null) {
				// make Fallback class class
				fallbakFactoryClass = pool.makeClass(fallbakFactoryClassName);
				// extends ProxyFallbackFactory class
				CtClass defaultFallbackFactoryClass = pool.get(ProxyFallbackFactory.class.getName());
				fallbakFactoryClass.setSuperclass(defaultFallbackFactoryClass);
				// override getClientClassName method
				CtMethod getClientClassName = defaultFallbackFactoryClass.getMethod("getClientClassName", "()Ljava/lang/String;");
				// Copies the superclass method's signature into the new class. The body then
				// returns the client name as a literal, e.g. {return "com.x.UserClient";}.
				getClientClassName = new CtMethod(getClientClassName, fallbakFactoryClass, null);
				getClientClassName.setBody(StringUtil.build("{return \"", clientClassName, "\";}"));
				fallbakFactoryClass.addMethod(getClientClassName);
			}
			// 已冻结的类需先解冻
			if(fallbakFactoryClass.isFrozen()){	
				if(logger.isTraceEnabled()){
					logger.trace("Class [{}] is frozen class, defrost it now.", fallbakFactoryClassName);
				}
				fallbakFactoryClass.defrost();
			}
			return fallbakFactoryClass.toClass();
		}
	}
}
