/*
 * Passes a script request, slot entity and key straight to the provider's complete call.
 */
package com.zendario.studio.core.network

import com.zendario.studio.core.network.script.ScriptProvider
import com.zendario.studio.core.network.script.ScriptRequest
import com.zendario.studio.data.local.ApiSlotEntity

/**
 * The result string is returned as is, and errors propagate.
 */
internal suspend fun generateScript(provider: ScriptProvider, request: ScriptRequest, entity: ApiSlotEntity, key: String): String = provider.complete(request, entity, key)
