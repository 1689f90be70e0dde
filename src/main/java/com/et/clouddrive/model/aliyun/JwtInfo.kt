/*
 * A JWT's exp claim in epoch seconds, which defaults to 0.
 */
package com.et.clouddrive.model.aliyun

class JwtInfo {
    var exp: Long = 0
}
