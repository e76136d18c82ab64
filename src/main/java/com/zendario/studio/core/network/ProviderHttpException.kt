/*
 * Signals a non-2xx HTTP status and keeps the numeric code for callers.
 */
package com.zendario.studio.core.network

class ProviderHttpException(val code: Int) : Exception("HTTP $code")
