package com.lc.ibps.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.example.ExampleApplication.ExampleClient;
import com.lc.ibps.example.ExampleApplication.OtherClient;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.annotation.DirtiesContext;

/**
 * With SSL on, clients without url target https://<name>; an excluded client keeps its own name.
 * Closed after use: Archaius keeps the environment of the first context that stays open.
 */
@DirtiesContext
@SpringBootTest(webEnvironment = WebEnvironment.NONE,
		properties = {"server.ssl.enabled=true", "app.proxy.feignclient.exclusions=OtherClient"})
class HttpsUrlTests {

	@Autowired
	private ExampleClient exampleClient;

	@Autowired
	private OtherClient otherClient;

	@Test
	void clientWithoutUrlTargetsHttpsAndExcludedClientKeepsItsName() {
		assertThat(exampleClient.toString()).contains("url=https://example/remote");
		assertThat(otherClient.toString()).contains("name=other", "url=https://other");
	}
}
