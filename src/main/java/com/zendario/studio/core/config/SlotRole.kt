/*
 * Enumerates the three roles a slot definition can carry: script, image, voice.
 */
package com.zendario.studio.core.config

enum class SlotRole { SCRIPT, IMAGE, VOICE }
