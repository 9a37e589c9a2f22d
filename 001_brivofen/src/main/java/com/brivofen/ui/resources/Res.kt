/*
 * Acts as the root receiver for the resource accessors and reads raw files by a path relative to
 * the package's resource directory.
 */
@file:OptIn(InternalResourceApi::class)

package com.brivofen.ui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  /**
   * These nested objects have no members; they exist only as receivers for extension properties
   * such as Res.drawable.brand_logo.
   */
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * The path is relative to the package directory: readBytes("font/inter_bold.ttf") reads
   * "composeResources/com.brivofen.ui.resources/font/inter_bold.ttf".
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.brivofen.ui.resources/$path")

  /**
   * Uses the same prefix as readBytes, so both resolve a given path to the same file.
   */
  public fun getUri(path: String): String = getResourceUri("composeResources/com.brivofen.ui.resources/$path")
}
