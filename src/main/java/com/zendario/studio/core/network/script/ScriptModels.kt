package com.zendario.studio.core.network.script

/** System prompt describing the required script JSON shape. */
fun scriptSystemPrompt(): String =
    "You write short video scripts and return strict JSON only, with no markdown. " +
        "Shape: {\"title\":string,\"thumbnailHeadline\":string,\"scenes\":" +
        "[{\"sceneNumber\":int,\"narrationText\":string,\"imagePrompt\":string}]}. " +
        "narrationText is in the requested language, and Urdu must use Urdu script. " +
        "imagePrompt is always English. Use 5 to 8 scenes. " +
        "Append the chosen visual style suffix to every imagePrompt."

/**
 * visualStyle goes in verbatim, and nothing checks that the model actually appended it.
 */
fun scriptUserPrompt(request: ScriptRequest): String =
    "Topic: ${request.topic}\n" +
        "Language: ${request.language}\n" +
        "Aspect ratio: ${request.aspectRatio}\n" +
        "Visual style suffix to append to every imagePrompt: ${request.visualStyle}\n" +
        "Return only the JSON object."
