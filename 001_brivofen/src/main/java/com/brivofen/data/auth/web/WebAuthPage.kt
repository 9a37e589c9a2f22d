package com.brivofen.data.auth.web

/** Which page of the website's sign-in the browser opens on; [path] is its last path segment. */
enum class WebAuthPage(val path: String) {
    LOGIN("login"),
    SIGNUP("signup"),
}
