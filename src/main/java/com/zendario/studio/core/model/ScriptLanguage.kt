/*
 * Script language codes as string constants whose values match their names.
 */
package com.zendario.studio.core.model

object ScriptLanguage {
    const val ENGLISH = "ENGLISH"
    const val URDU = "URDU"
}
