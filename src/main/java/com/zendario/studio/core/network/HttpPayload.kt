/*
 * Holds a response status code, raw body bytes and an optional content type.
 */
package com.zendario.studio.core.network

data class HttpPayload(val code: Int, val bytes: ByteArray, val contentType: String?)
