/*
 * Fetches the listing of one fixed folder from the drive API and caches the last parsed result in
 * dataBuf. When a reply has no "items", getFileList trades the refresh token for new tokens,
 * stores them in TokenConfig and retries once. getToken refreshes early, based on the JWT expiry,
 * and then reloads the list. Both synchronized methods share the instance lock.
 */
package com.et.clouddrive.service

import com.alibaba.fastjson.JSON
import com.et.clouddrive.config.TokenConfig
import com.et.clouddrive.model.aliyun.AliyunFileList
import com.et.clouddrive.model.aliyun.AliyunToken
import com.et.clouddrive.model.aliyun.JwtInfo
import com.et.clouddrive.service.interfaces.IFileService
import com.et.clouddrive.util.HttpUtil
import java.util.Base64
import java.util.Date
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class FileService : IFileService {

    /**
     * Each URL can be overridden by a property, and the text after the colon is the default used
     * when that property is absent.
     */
    @Value("\${aliyun.file-list-url:https://api.aliyundrive.com/v2/file/list}")
    private lateinit var aliyunFileListUrl: String
    @Value("\${aliyun.refresh-token-url:https://websv.aliyundrive.com/token/refresh}")
    private lateinit var aliyunRefreshTokenUrl: String
    private val logger: Logger = LoggerFactory.getLogger(FileService::class.java)
    /**
     * Holds the last parsed listing and starts empty; getList returns it directly while it has
     * items.
     */
    private var dataBuf = AliyunFileList()

    @Synchronized
    override fun getFileList() : AliyunFileList {
        var result: String? = HttpUtil.postGetList(aliyunFileListUrl, "{\"limit\":50,\"marker\":null,\"drive_id\":\"358447\",\"parent_file_id\":\"5fb9e7e8ae205d4c0a4e4305b6609f1f9dce5a92\",\"image_thumbnail_process\":\"image/resize,w_160/format,jpeg\",\"image_url_process\":\"image/resize,w_1920/format,jpeg\",\"video_thumbnail_process\":\"video/snapshot,t_0,f_jpg,w_300\",\"fields\":\"*\",\"order_by\":\"updated_at\",\"order_direction\":\"DESC\"}", TokenConfig.token)
        // A null, empty or item-less reply is treated as an expired token, which triggers exactly
        // one refresh and one retry, and the retry's reply is parsed whatever it contains.
        if (result.isNullOrEmpty() || !result.contains("items")) {
            logger.info("getting the new token")
            val tokenResult: String? =
                HttpUtil.postGetToken(aliyunRefreshTokenUrl, "{\"refresh_token\":\"${TokenConfig.refreshToken}\"}")
            if (!tokenResult.isNullOrEmpty() && tokenResult.contains("access_token")) {
                val tokenResultJson: AliyunToken = JSON.parseObject(tokenResult, AliyunToken::class.java)
                // The refresh reply carries a new refresh token too, so both tokens are replaced;
                // a reply that lacks either field throws here.
                TokenConfig.refreshToken = tokenResultJson.refresh_token!!
                TokenConfig.token = tokenResultJson.access_token!!
                result =
                    HttpUtil.postGetList(
                        aliyunFileListUrl,
                        "{\"limit\":50,\"marker\":null,\"drive_id\":\"358447\",\"parent_file_id\":\"5fb9e7e8ae205d4c0a4e4305b6609f1f9dce5a92\",\"image_thumbnail_process\":\"image/resize,w_160/format,jpeg\",\"image_url_process\":\"image/resize,w_1920/format,jpeg\",\"video_thumbnail_process\":\"video/snapshot,t_0,f_jpg,w_300\",\"fields\":\"*\",\"order_by\":\"updated_at\",\"order_direction\":\"DESC\"}",
                        TokenConfig.token
                    )
            }
        }
        // Falls back to the previous buffer when parsing yields null, so a failed fetch still
        // returns the last listing.
        dataBuf = JSON.parseObject(result, AliyunFileList::class.java) ?: dataBuf
        return dataBuf
    }

    @Synchronized
    override fun getToken() {
        logger.info("getting the file list")
        logger.info("now refresh-token set: ${TokenConfig.refreshToken.isNotEmpty()}")
        logger.info("now token set: ${TokenConfig.token.isNotEmpty()}")
        // payload part of the JWT access token
        val jwtInfoEncode = TokenConfig.token.split(".")[1]
        // JWT payloads are base64url without padding, which the URL decoder accepts; a token with
        // no dot fails at the split above.
        val bs = Base64.getUrlDecoder().decode(jwtInfoEncode)
        val jwtInfo = JSON.parseObject(String(bs, Charsets.UTF_8), JwtInfo::class.java)
        val now = Date().time / 1000
        // refresh once the token expires within 15 minutes
        if (now > jwtInfo.exp - 900) {
            // For example, with exp = 10000 a refresh starts once now exceeds 9100, which covers
            // the last 900 seconds before expiry and any time after it.
            logger.info("jwt exp: ${jwtInfo.exp}, now: $now")
            logger.info("token exp, getting new one")
            val tokenResult: String? =
                HttpUtil.postGetToken(aliyunRefreshTokenUrl, "{\"refresh_token\":\"${TokenConfig.refreshToken}\"}")
            logger.info("new token received: ${!tokenResult.isNullOrEmpty()}")
            if (!tokenResult.isNullOrEmpty() && tokenResult.contains("access_token")) {
                val tokenResultJson: AliyunToken = JSON.parseObject(tokenResult, AliyunToken::class.java)
                TokenConfig.refreshToken = tokenResultJson.refresh_token!!
                TokenConfig.token = tokenResultJson.access_token!!
                // Reloads the listing with the new token while still holding the lock, and because
                // JVM monitors are reentrant this nested synchronized call does not block.
                getFileList()
            }
        }
    }

    /**
     * This method is not synchronized, and it only enters getFileList, and with it the lock, when
     * the cached items are null or empty.
     */
    override fun getList(): AliyunFileList {
        if (dataBuf.items.isNullOrEmpty()) {
            return getFileList()
        }
        return dataBuf
    }

}
