/*
 * Declares token fetching plus two file-list calls returning AliyunFileList.
 */
package com.et.clouddrive.service.interfaces

import com.et.clouddrive.model.aliyun.AliyunFileList

interface IFileService {
    fun getToken()
    fun getList() : AliyunFileList
    fun getFileList() : AliyunFileList
}
