/*
 * Raised when a provider request fails at the transport level.
 */
package com.zendario.studio.core.network

class ProviderTimeoutException(message: String) : Exception(message)
