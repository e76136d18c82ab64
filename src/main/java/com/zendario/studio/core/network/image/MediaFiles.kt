package com.zendario.studio.core.network.image

import java.io.File

/** Where providers put the media files they download or synthesize. */
interface MediaFiles {
    /** Returns a file with [name]; nothing is written to it yet. */
    fun newFile(name: String): File
}
