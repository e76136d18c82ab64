package com.zendario.studio.di

import com.zendario.studio.core.network.RoutingModeStore
import com.zendario.studio.core.network.RoutingModes
import com.zendario.studio.core.security.ApiKeySource
import com.zendario.studio.core.security.ApiKeyVault
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Binds the concrete key vault and routing mode store to the [ApiKeySource] and
 * [RoutingModes] interfaces.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class SecurityBindings {

    /**
     * Scoped binding, so every consumer of ApiKeySource shares the one vault instance.
     */
    @Binds @Singleton
    abstract fun keys(vault: ApiKeyVault): ApiKeySource

    /**
     * Scoped binding, so every consumer of RoutingModes shares the one store instance.
     */
    @Binds @Singleton
    abstract fun modes(store: RoutingModeStore): RoutingModes
}
