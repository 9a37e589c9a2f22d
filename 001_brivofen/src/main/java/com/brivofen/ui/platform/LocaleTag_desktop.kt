/*
 * Returns the JVM default locale as a BCP 47 tag, read on every call.
 */
package com.brivofen.ui.platform

import java.util.Locale

fun currentLocaleTag(): String = Locale.getDefault().toLanguageTag()
