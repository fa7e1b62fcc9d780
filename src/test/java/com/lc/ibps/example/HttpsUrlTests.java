package com.lc.ibps.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.example.ExampleApplication.ExampleClient;
import com.lc.ibps.example.ExampleApplication.OtherClient;

import feign.hystrix.FallbackFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.test.annotation.DirtiesContext;

/**
 * With SSL on, clients without url target https://<name>; an excluded client keeps its own name.
 * Closed after use: Archaius keeps the environment of the first context that stays open.
 */
@DirtiesContext
@SpringBootTest(classes = {ExampleApplication.class, HttpsUrlTests.Factory.class}, webEnvironment = WebEnvironment.NONE,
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

	/** Declared fallbacks: first and second share a bean, third and fourth factories share a simple name, plain has no factory. */
	@FeignClient(name = "first", fallbackFactory = Factory.class)
	interface FirstClient {
	}

	@FeignClient(name = "second", fallbackFactory = Factory.class)
	interface SecondClient {
	}

	@FeignClient(name = "third", fallbackFactory = ThirdClient.Factory.class)
	interface ThirdClient {
		class Factory extends FallbackFactoryBase {
		}
	}

	@FeignClient(name = "fourth", fallbackFactory = FourthClient.Factory.class)
	interface FourthClient {
		class Factory extends FallbackFactoryBase {
		}
	}

	@FeignClient(name = "plain", fallback = Fallback.class)
	interface PlainClient {
	}

	static class Fallback implements FirstClient, SecondClient, ThirdClient, FourthClient, PlainClient {
	}

	static class Factory extends FallbackFactoryBase {
	}

	/** Not a subtype of one another, the factories share their body here. */
	abstract static class FallbackFactoryBase implements FallbackFactory<Fallback> {
		@Override
		public Fallback create(Throwable cause) {
			return new Fallback();
		}
	}

	@Autowired
	private FirstClient firstClient;

	@Autowired
	private SecondClient secondClient;

	@Autowired
	private FourthClient fourthClient;

	@Test
	void clientsWithDeclaredFallbacksStartAndTargetHttps() {
		assertThat(firstClient.toString()).contains("url=https://first");
		assertThat(secondClient.toString()).contains("url=https://second");
		assertThat(fourthClient.toString()).contains("url=https://fourth");
	}
}
