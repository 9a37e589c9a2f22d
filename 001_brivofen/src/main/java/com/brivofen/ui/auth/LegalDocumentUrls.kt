/*
 * Carries the privacy policy and terms of service addresses as plain strings.
 */
package com.brivofen.ui.auth

internal data class LegalDocumentUrls(val privacyPolicy: String, val termsOfService: String)
