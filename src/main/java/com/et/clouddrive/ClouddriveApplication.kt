/*
 * Boots the Spring application, then loads the access and refresh tokens from system properties
 * into TokenConfig and logs whether each one is set.
 */
package com.et.clouddrive

import com.et.clouddrive.config.TokenConfig
import com.et.clouddrive.service.FileService
import java.util.Date
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class ClouddriveApplication

private val logger: Logger = LoggerFactory.getLogger(FileService::class.java)

fun main(args: Array<String>) {
	SpringApplication.run(ClouddriveApplication::class.java, *args)
	logger.info("now time: ${Date().time/1000}")
	// These lines run only after SpringApplication.run returns, so code that runs during startup
	// sees TokenConfig's initial values; a missing property becomes an empty string.
	TokenConfig.token = System.getProperty("token", "")
	TokenConfig.refreshToken = System.getProperty("refreshToken", "")
	logger.info("token set: ${TokenConfig.token.isNotEmpty()}")
	logger.info("refresh-token set: ${TokenConfig.refreshToken.isNotEmpty()}")
}
