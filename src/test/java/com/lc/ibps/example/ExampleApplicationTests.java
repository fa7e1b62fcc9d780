/*
 * Each check reads back the map that the remote endpoint echoes, so the assertions describe what
 * the outgoing Feign call carried, not what /call itself received.
 */
package com.lc.ibps.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.example.ExampleApplication.ExampleClient;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.context.ApplicationContext;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Boots the example service; each call goes through a Feign client to the service's own remote side.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ExampleApplicationTests {

	@Autowired
	private MockMvc mockMvc;

	/**
	 * The Feign proxy itself, used to make a call with no servlet request in progress.
	 */
	@Autowired
	private ExampleClient exampleClient;

	/**
	 * Needed only to look up the generated fallback factory bean by its name.
	 */
	@Autowired
	private ApplicationContext context;

	@Test
	void credentialsOfTheRequestReachTheRemoteSide() throws Exception {
		// Incoming credentials come as three kinds of input: the Authorization header,
		// X-Authorization-* headers, and the request attributes access_token and secret. The
		// attributes are expected back as query parameters on the remote side.
		mockMvc.perform(get("/call?to=echo").header("Authorization", "Basic x")
				.header("X-Authorization-access_token", "t").header("X-Authorization-secret", "s")
				.header("X-Authorization-traceid", "tr").requestAttr("access_token", "a").requestAttr("secret", "b"))
				.andExpect(jsonPath("$.headers.authorization").value("Basic x"))
				.andExpect(jsonPath("$.headers['x-authorization-access_token']").value("t"))
				.andExpect(jsonPath("$.headers['x-authorization-secret']").value("s"))
				.andExpect(jsonPath("$.headers['x-authorization-traceid']").value("tr"))
				.andExpect(jsonPath("$.params.access_token").value("a"))
				.andExpect(jsonPath("$.params.secret").value("b"));
	}

	@Test
	void loneAccessTokenGivesBearerUnlessTheClientSetsItsOwn() throws Exception {
		// With only the access token header present, an Authorization value of "Bearer t" is
		// expected to be built from it.
		mockMvc.perform(get("/call?to=echo").header("X-Authorization-access_token", "t"))
				.andExpect(jsonPath("$.headers.authorization").value("Bearer t"));
		// Here the client passes its own token header, "mine". That value is expected to win, and
		// no Authorization header should be added.
		mockMvc.perform(get("/call?to=echo&token=mine").header("X-Authorization-access_token", "t"))
				.andExpect(jsonPath("$.headers['x-authorization-access_token']").value("mine"))
				.andExpect(jsonPath("$.headers.authorization").doesNotExist());
	}

	@Test
	void contextTokenFillsTheCallWithoutServletRequest() {
		// No MockMvc request is made here, so the token can only come from the thread-bound
		// context value.
		ContextUtil.setCurrentAccessToken("t");
		try {
			Map<String, Object> seen = exampleClient.echo(null);
			assertThat(seen.get("headers")).hasFieldOrPropertyWithValue("x-authorization-access_token", "t");
		} finally {
			// Cleared in finally so that the token does not leak into later tests that run on the
			// same thread.
			ContextUtil.setCurrentAccessToken(null);
		}
	}

	@Test
	void secretHeadersAnonymousOnlyOnLogEndpoints() throws Exception {
		// A plain echo call carries the inner secret but no anonymous secret; the anonymous one is
		// expected only on the /log/apiInvoke path.
		mockMvc.perform(get("/call?to=echo"))
				.andExpect(jsonPath("$.headers['x-authorization-inner']").value("inner-secret"))
				.andExpect(jsonPath("$.headers['x-authorization-anonymous']").doesNotExist());
		mockMvc.perform(get("/call?to=apiInvoke"))
				.andExpect(jsonPath("$.headers['x-authorization-anonymous']").value("anonymous-secret"));
	}

	@Test
	void retargetedClientReachesTargetUnderConfiguredPath() throws Exception {
		// OtherClient declares neither path nor host for example, so an echoed inner secret shows
		// that the call was redirected to /remote/echo.
		mockMvc.perform(get("/call?to=other"))
				.andExpect(jsonPath("$.headers['x-authorization-inner']").value("inner-secret"));
	}

	@Test
	void failingCallFallsBackToGeneratedFallbackFactory() throws Exception {
		// /remote/missing has no handler, so the call fails. The fallback proxy returns null for
		// the Map, which gives a 200 with an empty body.
		mockMvc.perform(get("/call?to=missing")).andExpect(status().isOk()).andExpect(content().string(""));
		// The generated factory is registered under the client's binary name plus
		// $FallbackFactory.
		assertThat(context.containsBean("com.lc.ibps.example.ExampleApplication$ExampleClient$FallbackFactory")).isTrue();
	}
}
