/*
 * Holds the two aspect ratio strings in width:height form, as constants.
 */
package com.zendario.studio.core.model

object AspectRatio {
    const val LANDSCAPE = "16:9"
    const val PORTRAIT = "9:16"
}
