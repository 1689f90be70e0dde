/*
 * Spring's scheduler periodically calls the injected file service's getToken; this class holds no
 * state of its own.
 */
package com.et.clouddrive.task

import com.et.clouddrive.service.interfaces.IFileService
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.scheduling.annotation.EnableScheduling
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

@Component
@EnableScheduling
class RefreshTokenTask {
    private val logger = LoggerFactory.getLogger(RefreshTokenTask::class.java)
    @Autowired
    lateinit var fileService: IFileService

    // 每分鐘擷取一次
    @Scheduled(fixedRate = 60000, initialDelay = 10000)
    fun refreshToken() {
        // Runs 10 s after startup, then every 60 s measured from each run's start (fixedRate);
        // exceptions aren't caught here.
        fileService.getToken()
    }
}
