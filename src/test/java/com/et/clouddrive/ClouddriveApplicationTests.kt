package com.et.clouddrive

import com.et.clouddrive.config.TokenConfig
import java.time.Duration
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.springframework.boot.SpringApplication
import org.springframework.boot.SpringApplicationRunListener
import org.springframework.context.ConfigurableApplicationContext

class StartTest {
    @Test
    fun mainKeepsTheTokensGiven() {
        System.setProperty("token", "given-token")
        System.setProperty("refreshToken", "given-refresh-token")
        var context: ConfigurableApplicationContext? = null
        SpringApplication.withHook({
            object : SpringApplicationRunListener {
                override fun ready(ready: ConfigurableApplicationContext, timeTaken: Duration?) { context = ready }
            }
        }, Runnable { main(arrayOf("--server.port=0")) })
        context!!.close()
        assertEquals("given-token", TokenConfig.token)
        assertEquals("given-refresh-token", TokenConfig.refreshToken)
    }
}
