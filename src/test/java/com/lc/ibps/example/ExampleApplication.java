package com.lc.ibps.example;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The example service: a host that uses the library. It plays the remote side too, under /remote.
 */
@SpringBootApplication
@EnableFeignClients
@RestController
public class ExampleApplication {

	/** No url and no fallback: load balanced to this service by example.ribbon.listOfServers. */
	@FeignClient(name = "example", path = "/remote")
	public interface ExampleClient {
		@GetMapping("/echo")
		Map<String, Object> echo(@RequestHeader(value = "X-Authorization-access_token", required = false) String token);

		@GetMapping("/log/apiInvoke")
		Map<String, Object> apiInvoke();

		@GetMapping("/missing")
		Map<String, Object> missing();
	}

	/** Retargeted to "example" under /remote by the app.proxy.feignclient.other.* properties. */
	@FeignClient(name = "other")
	public interface OtherClient {
		@GetMapping("/echo")
		Map<String, Object> echo();
	}

	@Autowired
	private ExampleClient exampleClient;

	@Autowired
	private OtherClient otherClient;

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	/** The remote side: answers with the headers and query parameters it received. */
	@GetMapping({"/remote/echo", "/remote/log/apiInvoke"})
	public Map<String, Object> remote(@RequestHeader HttpHeaders headers, @RequestParam Map<String, String> params) {
		return Map.of("headers", headers.toSingleValueMap(), "params", params);
	}

	/** Makes one client call (echo, apiInvoke, other or missing) and returns what the remote side saw. */
	@GetMapping("/call")
	public Map<String, Object> call(@RequestParam String to, @RequestParam(required = false) String token) {
		switch (to) {
			case "apiInvoke":
				return exampleClient.apiInvoke();
			case "other":
				return otherClient.echo();
			case "missing":
				return exampleClient.missing();
			default:
				return exampleClient.echo(token);
		}
	}
}
