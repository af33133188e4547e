/*
 * Boots the application under Spring Boot on a random port and checks both endpoints over real
 * HTTP. A second start goes through main on a port picked just before, and that test builds its
 * own URL to it. The other tests use TestRestTemplate, which resolves relative paths against the
 * random-port server. The query2 helper posts raw JSON, checks the 200 and "success" envelope, and
 * hands back the parsed body for the caller to inspect data.
 */
package com.garneno.b2b;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class B2bApp2Test {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private DiscoveryClient discoveryClient;

    @Test
    void mainStartsTheServiceOnTheConfiguredPort() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port; the socket is closed before main runs so
        // the application can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Spring Boot reads server.port from system properties; clearing it in finally keeps it
        // from leaking into other contexts started later in the same JVM.
        System.setProperty("server.port", String.valueOf(port));
        try {
            B2bApp2.main(new String[0]);
        } finally {
            System.clearProperty("server.port");
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/query1")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(discoveryClient).isNotNull();
    }

    @Test
    void query1Answers() {
        assertThat(rest.getForObject("/query1", String.class)).isEqualTo("query 1 success");
    }

    @Test
    void query2ReturnsThePersonItWasGiven() throws Exception {
        assertThat(query2("{\"name\":\"张三\",\"age\":30}").get("data").toString()).isEqualTo("{\"name\":\"张三\",\"age\":30}");
        assertThat(query2("{\"name\":\"李四\",\"age\":41}").get("data").toString()).isEqualTo("{\"name\":\"李四\",\"age\":41}");
        // An empty object must bind to a Person with both fields null, and the response must write
        // those nulls out rather than leave the fields out.
        assertThat(query2("{}").get("data").toString()).isEqualTo("{\"name\":null,\"age\":null}");
    }

    private JsonNode query2(String person) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Sending the body as a String with an explicit JSON content type passes it through
        // unchanged, so the test controls the exact JSON, Chinese names included.
        ResponseEntity<String> response = rest.postForEntity("/query2", new HttpEntity<>(person, headers), String.class);
        // Parsed as a tree so data can be compared as JSON text, with name before age.
        JsonNode body = new ObjectMapper().readTree(response.getBody());
        assertThat(body.get("code").asInt()).isEqualTo(200);
        assertThat(body.get("message").asText()).isEqualTo("success");
        return body;
    }
}
