/*
 * Builds the singleton batch queue processor from the job DAO, the bound pipeline and a scratch
 * folder at cacheDir/temp_jobs.
 */
package com.zendario.studio.di

import android.content.Context
import com.zendario.studio.data.local.VideoJobDao
import com.zendario.studio.domain.queue.BatchQueueProcessor
import com.zendario.studio.domain.queue.VideoPipeline
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.io.File
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object QueueModule {

    /**
     * This File binding is unqualified, so any plain File injection receives this directory. The
     * provider does not create the folder.
     */
    @Provides
    @Singleton
    fun tempJobs(@ApplicationContext context: Context): File =
        File(context.cacheDir, "temp_jobs")

    @Provides
    @Singleton
    fun processor(
        jobs: VideoJobDao,
        pipeline: VideoPipeline,
        tempJobs: File,
    ): BatchQueueProcessor = BatchQueueProcessor(jobs, pipeline, tempJobs)
}
