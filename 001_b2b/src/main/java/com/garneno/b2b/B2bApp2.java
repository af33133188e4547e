/*
 * Starts the Spring Boot application with this class as its configuration source and turns on
 * discovery-client support.
 */
package com.garneno.b2b;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;

@SpringBootApplication
@EnableDiscoveryClient
public class B2bApp2
{
    public static void main(String[] args)
    {
        SpringApplication.run(B2bApp2.class);
    }
}
