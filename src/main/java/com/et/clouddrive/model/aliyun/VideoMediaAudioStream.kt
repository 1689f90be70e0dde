/*
 * Mutable JSON holder describing one audio stream of a video's media metadata.
 */
package com.et.clouddrive.model.aliyun

class VideoMediaAudioStream {
    var channels: Int = 0
    var channel_layout: String? = null
    var code_name: String? = null
    var sample_rate: String? = null
    var bit_rate: String? = null
    var duration: String? = null
}
