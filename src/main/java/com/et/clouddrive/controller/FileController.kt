/*
 * A Spring REST endpoint: GET /list returns the AliyunFileList from the injected file service's
 * getList, which Spring serializes as the response body.
 */
package com.et.clouddrive.controller

import com.et.clouddrive.model.aliyun.AliyunFileList
import com.et.clouddrive.service.interfaces.IFileService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

@RestController
class FileController {
    @Autowired
    lateinit var fileService: IFileService

    @GetMapping("/list")
    fun list(): AliyunFileList = fileService.getList()
}
