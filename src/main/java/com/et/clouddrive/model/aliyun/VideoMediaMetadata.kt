/*
 * A media file's video and audio stream lists; either may be null.
 */
package com.et.clouddrive.model.aliyun

class VideoMediaMetadata {
    var video_media_video_stream: List<VideoMediaVideoStream>? = null
    var video_media_audio_stream: List<VideoMediaAudioStream>? = null
}
