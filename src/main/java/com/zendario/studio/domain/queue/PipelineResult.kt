/*
 * Output of one processed job: a title and headline plus optional video and thumbnail URIs.
 */
package com.zendario.studio.domain.queue

data class PipelineResult(
    val title: String,
    val headline: String,
    val videoUri: String?,
    val thumbnailUri: String?
)
