/*
 * Plain mutable holder for one drive file entry parsed from JSON. Its property names mirror the
 * snake_case keys, so renaming a property stops that field from being filled.
 */
package com.et.clouddrive.model.aliyun

import java.util.Date

class Item {
    var drive_id: String? = null
    var domain_id: String? = null
    var file_id: String? = null
    var name: String? = null
    var type: String? = null
    var content_type: String? = null
    var created_at: Date? = null
    var updated_at: Date? = null
    var file_extension: String? = null
    var hidden: Boolean = false
    /**
     * Typed as Any? so the size is accepted whatever JSON type it arrives as, and callers must
     * check its runtime type before doing arithmetic on it.
     */
    var size: Any? = null
    var starred: Boolean = false
    var status: String? = null
    var labels: List<String>? = null
    var upload_id: String? = null
    var parent_file_id: String? = null
    var crc64_hash: String? = null
    var content_hash: String? = null
    var content_hash_name: String? = null
    var download_url: String? = null
    var url: String? = null
    var thumbnail: String? = null
    var category: String? = null
    var encrypt_mode: String? = null
    var video_media_metadata: VideoMediaMetadata? = null
    var video_preview_metadata: VideoPreviewMetadata? = null
    var punish_flag: Int = 0
}
