/*
 * Mutable JSON holder for one video stream's playback properties.
 */
package com.et.clouddrive.model.aliyun

class VideoMediaVideoStream {
    var clarity: String? = null
    var fps: String? = null
    var code_name: String? = null
    var duration: String? = null
    var bitrate: String? = null
}
