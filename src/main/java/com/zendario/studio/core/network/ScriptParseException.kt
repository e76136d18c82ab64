package com.zendario.studio.core.network

/** Thrown when a script cannot be parsed. */
class ScriptParseException(message: String) : Exception(message)
