package playback

/**
 * Lets a lookup find User-Agent whether written "user-agent" or "USER-AGENT".
 */
object Headers {
    // Header names are case-insensitive.
    fun isUserAgentKey(key: String): Boolean = key.equals("User-Agent", ignoreCase = true)
}
