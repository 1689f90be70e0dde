/*
 * Process-wide mutable holder for the access token and the refresh token.
 */
package com.et.clouddrive.config

object TokenConfig {
    var refreshToken: String = "aaa"
    var token: String = "aaa"
}
