/*
 * Binds ProductionVideoPipeline and AiThumbnailGenerator behind the VideoPipeline and
 * ThumbnailGenerator interfaces. Anything that injects those interfaces, including
 * BatchQueueProcessor, gets these implementations.
 */
package com.zendario.studio.di

import com.zendario.studio.domain.queue.ProductionVideoPipeline
import com.zendario.studio.domain.queue.VideoPipeline
import com.zendario.studio.domain.thumbnail.AiThumbnailGenerator
import com.zendario.studio.domain.thumbnail.ThumbnailGenerator
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class QueueBindings {

    @Binds
    abstract fun pipeline(impl: ProductionVideoPipeline): VideoPipeline

    @Binds
    abstract fun thumbnails(impl: AiThumbnailGenerator): ThumbnailGenerator
}
