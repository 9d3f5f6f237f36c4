package com.ralvenor

/**
 * A request belongs to the current session only when its token is non-blank
 * and equals both the current and the stored token.
 */
object QuliaoSignalSessionGuard {
  fun isCurrent(requestToken: String, currentToken: String, storedToken: String): Boolean =
    requestToken.isNotBlank() && requestToken == currentToken && requestToken == storedToken

  /**
   * Stopping on an unauthorized response applies only to requests from the current session.
   */
  fun shouldStopForUnauthorized(requestToken: String, currentToken: String, storedToken: String): Boolean =
    isCurrent(requestToken, currentToken, storedToken)
}
