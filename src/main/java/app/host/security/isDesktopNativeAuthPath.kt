package app.host.security

/** The desktop's own email-and-password sign-in, reachable before any account is signed in. */
fun isDesktopNativeAuthPath(path: String): Boolean = path == "/api/account/auth/native/sign-in"
