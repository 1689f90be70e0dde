/*
 * Preview metadata that holds only a duration, kept as text.
 */
package com.et.clouddrive.model.aliyun

class VideoPreviewMetadata {
    var duration: String? = null
}
