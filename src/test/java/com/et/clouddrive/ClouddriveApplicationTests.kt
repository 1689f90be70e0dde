/*
 * Tests the back end from two sides. StartTest runs main with token system properties and checks
 * that TokenConfig still holds them after startup. DriveTest boots the application on a random
 * port, points its Aliyun URLs at a drive server process that it launches on a temp folder, and
 * loads that server's first token pair into TokenConfig. Its tests then drive token refreshing
 * through the file service, the scheduled task and the /list endpoint. They share the static
 * TokenConfig and the folder, so each test sets the tokens it needs.
 */
package com.et.clouddrive

import com.et.clouddrive.config.TokenConfig
import com.et.clouddrive.model.aliyun.AliyunFileList
import com.et.clouddrive.service.interfaces.IFileService
import com.et.clouddrive.task.RefreshTokenTask
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.Base64
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.SpringApplication
import org.springframework.boot.SpringApplicationRunListener
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.scheduling.config.ScheduledTaskHolder
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

class StartTest {
    @Test
    fun mainKeepsTheTokensGiven() {
        // These are set before main runs, so startup can see them; they stay set for the rest of
        // the JVM.
        System.setProperty("token", "given-token")
        System.setProperty("refreshToken", "given-refresh-token")
        var context: ConfigurableApplicationContext? = null
        // withHook attaches the listener only to the application run inside the Runnable; ready
        // captures its context so the test can close it.
        SpringApplication.withHook({
            object : SpringApplicationRunListener {
                override fun ready(ready: ConfigurableApplicationContext, timeTaken: Duration?) { context = ready }
            }
        }, Runnable { main(arrayOf("--server.port=0")) })
        // Closing first stops the web server; TokenConfig is static, so the asserts can still read
        // it afterwards.
        context!!.close()
        assertEquals("given-token", TokenConfig.token)
        assertEquals("given-refresh-token", TokenConfig.refreshToken)
    }
}

// Through the running back end against the drive stand-in, started on a folder of three entries.
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DriveTest {
    @Autowired
    lateinit var fileService: IFileService
    @Autowired
    lateinit var task: RefreshTokenTask
    @Autowired
    lateinit var rest: TestRestTemplate

    companion object {
        /**
         * This is the folder the drive process lists; a test adds c.txt to it, so entries() reads
         * it again at each assert.
         */
        private val folder: File = Files.createTempDirectory("drive").toFile()
        /**
         * Finds a free port by binding port 0 and closing the socket; the drive process binds that
         * port later.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var stub: Process

        @JvmStatic
        @DynamicPropertySource
        fun driveUrls(registry: DynamicPropertyRegistry) {
            // Both suppliers resolve before the context starts, sending each Aliyun call to the
            // drive process's matching path on that port.
            registry.add("aliyun.file-list-url") { "http://127.0.0.1:$port/v2/file/list" }
            registry.add("aliyun.refresh-token-url") { "http://127.0.0.1:$port/token/refresh" }
        }

        @JvmStatic
        @BeforeAll
        fun startDrive(@Autowired scheduled: ScheduledTaskHolder) {
            // the tests run the task themselves, without racing its schedule
            scheduled.scheduledTasks.forEach { it.cancel() }
            // The folder gets three entries: files of 1 and 2 bytes plus a folder. names()
            // compares sets, so order does not matter.
            File(folder, "a.txt").writeText("a")
            File(folder, "b.txt").writeText("bb")
            File(folder, "docs").mkdir()
            // Launches the single Java source file directly, with the port, the folder and a
            // 3600-second token lifetime; the relative path needs the project root as the working
            // directory.
            stub = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AliyunDrive.java", "$port", "$folder", "3600")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            // Blocks until the first stdout line, which the server prints only after it starts
            // listening; a line that doesn't match makes the !! fail the setup.
            val tokens = Regex("token=(\\S+) refreshToken=(\\S+)").find(stub.inputStream.bufferedReader().readLine())!!
            TokenConfig.token = tokens.groupValues[1]
            TokenConfig.refreshToken = tokens.groupValues[2]
        }

        @JvmStatic
        @AfterAll
        fun stopDrive() = stub.destroy()
    }

    private fun entries() = folder.list()!!.toSet()

    private fun names(list: AliyunFileList?) = list?.items?.map { it.name }?.toSet()

    /**
     * The payload carries exp as the current epoch second plus seconds: at second 1000 with 600 it
     * gives 1600. The first and last parts are fixed.
     */
    private fun tokenExpiringIn(seconds: Long) =
        "e30." + Base64.getUrlEncoder().encodeToString("{\"exp\":${System.currentTimeMillis() / 1000 + seconds}}".toByteArray()) + ".x"

    @Test
    fun invalidTokenIsRefreshedAndTheListFetched() {
        val refreshToken = TokenConfig.refreshToken
        // The server answers this with 401, but the refresh token still matches, so a refresh can
        // succeed.
        TokenConfig.token = "invalid"
        assertEquals(entries(), names(fileService.getFileList()))
        assertNotEquals("invalid", TokenConfig.token)
        assertNotEquals(refreshToken, TokenConfig.refreshToken)
    }

    /**
     * Runs check with tokens the server rejects for both listing and refresh, then restores only
     * the refresh token; the access token stays as check left it.
     */
    private fun withWrongTokens(check: () -> Unit) {
        val refreshToken = TokenConfig.refreshToken
        TokenConfig.token = "invalid"
        TokenConfig.refreshToken = "wrong"
        try {
            check()
        } finally {
            TokenConfig.refreshToken = refreshToken
        }
    }

    @Test
    fun wrongRefreshTokenLeavesTheTokensAndGivesNoItems() = withWrongTokens {
        assertNull(fileService.getFileList().items)
        assertEquals("invalid", TokenConfig.token)
        assertEquals("wrong", TokenConfig.refreshToken)
    }

    @Test
    fun refreshTaskReplacesOnlyATokenNearItsExp() {
        fileService.getList()
        // 3600 s ahead must survive the task and 600 s ahead must not, so the task's refresh
        // threshold lies between the two.
        val lateToken = tokenExpiringIn(3600)
        TokenConfig.token = lateToken
        task.refreshToken()
        assertEquals(lateToken, TokenConfig.token)

        val nearToken = tokenExpiringIn(600)
        TokenConfig.token = nearToken
        // nearToken was never issued by the server, so the final listing works only if the task
        // obtained a real pair; c.txt shows that listing is fresh.
        File(folder, "c.txt").writeText("ccc")
        task.refreshToken()
        assertNotEquals(nearToken, TokenConfig.token)
        assertEquals(entries(), names(fileService.getList()))
    }

    @Test
    fun listIsServedFromTheCache() {
        // TestRestTemplate resolves the relative /list against the random port.
        assertEquals(entries(), names(rest.getForObject("/list", AliyunFileList::class.java)))
        // With both tokens rejected the server cannot list, so matching names mean the endpoint
        // answered from a listing it stored earlier.
        withWrongTokens { assertEquals(entries(), names(rest.getForObject("/list", AliyunFileList::class.java))) }
    }
}
