package com.ralvenor

/**
 * Carries a string code separate from the message, for callers to report.
 */
internal class MediaSaveException(
    val code: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)

/**
 * ChatFileModule reports its failures through the same code-carrying exception.
 */
internal typealias ChatFileException = MediaSaveException
