/*
 * Adds caller context to every outgoing Feign request. Inside a servlet request, it copies
 * selected auth and trace headers the template does not yet have, compared case-insensitively. It
 * derives a Bearer Authorization from a copied access-token header, and copies the access_token
 * and secret request attributes as query parameters. Outside a servlet request, or afterwards, it
 * ensures an access-token header from ContextUtil and always sets the inner secret header. It adds
 * the anonymous secret header for log endpoints.
 */
package com.lc.ibps.cloud.feign.interceptor;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.config.SecrectConfig;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Enumeration;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class GlobalFeignInterceptor implements RequestInterceptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(GlobalFeignInterceptor.class);

	@Lazy
	@Autowired
	private SecrectConfig secrectConfig;

	public GlobalFeignInterceptor() {
		LOGGER.debug(getClass().getName() + " initial.");
	}

	@Override
	public void apply(RequestTemplate requestTemplate) {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("<=========================== start set global default header ===========================>");
			LOGGER.debug("== feign thread id: {}.", Thread.currentThread().getId());
		}


		// The request is bound to the current thread. On a thread without one, attributes are null
		// and only the steps after this block run.
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if (null == attributes) {
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("== ServletRequestAttributes is null.");
			}

		} else {
			HttpServletRequest request = attributes.getRequest();
			Enumeration<String> headerNames = request.getHeaderNames();
			if (headerNames != null) {
				// These hold only values from headers actually copied in this call.
				String token = "";
				String authorization = "";
				while (headerNames.hasMoreElements()) {
					String name = headerNames.nextElement();
					String values = request.getHeader(name);

					if(LOGGER.isTraceEnabled()){
						LOGGER.trace("== parent request header name:{}.", name);
					}

					if ("X-Authorization-access_token".equalsIgnoreCase(name)
							|| "Authorization".equalsIgnoreCase(name)
							|| "X-Authorization-access-token".equalsIgnoreCase(name)
							|| "X-Authorization-secret".equalsIgnoreCase(name)
							|| "X-Authorization-traceid".equalsIgnoreCase(name)) {
						// A header the template already has, in any case, is left as set and is
						// not counted as token or authorization.
						if(hasNotHeader(requestTemplate, name)){
							requestTemplate.header(name, values);

							if("X-Authorization-access_token".equalsIgnoreCase(name) || "X-Authorization-access-token".equalsIgnoreCase(name)){
								token = values;
							}

							if("Authorization".equalsIgnoreCase(name)){
								authorization = values;
							}

							if(LOGGER.isDebugEnabled()){
								LOGGER.debug("== set global default header name:{}.", name);
							}
						}
					}
				}

				// Example: a copied X-Authorization-access_token "abc" with no copied
				// Authorization adds "Authorization: Bearer abc". If both token spellings are
				// copied, the one enumerated last is used.
				if(StringUtil.isEmpty(authorization) && StringUtil.isNotEmpty(token)){
					requestTemplate.header("Authorization", "Bearer " + token);
				}
			}

			Enumeration<String> attributeNames = request.getAttributeNames();
			if (attributeNames != null) {
				while (attributeNames.hasMoreElements()) {
					String name = attributeNames.nextElement();
					Object values = request.getAttribute(name);

					if(LOGGER.isTraceEnabled()){
						LOGGER.trace("== parent request parameter name:{}.", name);
					}

					// These are request attributes, not parameters. Each value's toString()
					// becomes a query parameter.
					if ("access_token".equalsIgnoreCase(name)
							|| "secret".equalsIgnoreCase(name)) {
						requestTemplate.query(name, values.toString());

						if(LOGGER.isDebugEnabled()){
							LOGGER.debug("== set global default header name:{}.", name);
						}
					}
				}
			}
		}

		// Only the underscore spelling is checked, so a request carrying only
		// X-Authorization-access-token still gets this header from ContextUtil.
		if(hasNotHeader(requestTemplate, "X-Authorization-access_token")) {
			requestTemplate.header("X-Authorization-access_token",
					ContextUtil.getCurrentAccessToken());
		}

		// inner header
		String innername = "X-Authorization-inner";
		String innerSecrectValue = secrectConfig.getInnerSecretValue();
		// Set on every request, with or without a servlet request.
		requestTemplate.header(innername, innerSecrectValue);
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("== set global default header name:{}.", innername);
		}

		String uri = requestTemplate.url();
		// Matched by suffix on the template url, e.g. a path ending in log/log/saveLogs gets the
		// anonymous header.
		if (uri.endsWith("log/apiInvoke") || uri.endsWith("log/log/save") || uri.endsWith("log/log/saveLogs")) {
			String anonymousname = "X-Authorization-anonymous";
			String anonymousSecrectValue = secrectConfig.getAnonymousSecretValue();
			requestTemplate.header(anonymousname, anonymousSecrectValue);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("== set global default header name:{}.", anonymousname);
			}
		}

		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("<=========================== end set global default header ===========================>");
		}
	}

	private boolean hasNotHeader(RequestTemplate requestTemplate, String name){
		return !hasHeader(requestTemplate, name);
	}

	/**
	 * 忽略大小写
	 */
	private boolean hasHeader(RequestTemplate requestTemplate, String name){
		// Returns true on the first name equal ignoring case. An empty header map gives false.
		Set<String> headerNames = requestTemplate.headers().keySet();
		for(String headerName: headerNames){
			if(headerName.equalsIgnoreCase(name)){
				return true;
			}
		}
		return false;
	}
}
