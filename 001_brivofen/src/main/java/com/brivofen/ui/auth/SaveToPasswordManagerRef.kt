/*
 * Wraps the view model so that invoking it with a credential saver passes that saver to
 * saveToPasswordManager.
 */
package com.brivofen.ui.auth

import com.brivofen.ui.platform.CredentialSaver

internal class SaveToPasswordManagerRef(private val viewModel: AccountAuthViewModel) :
    (CredentialSaver) -> Unit {
    override fun invoke(credentialSaver: CredentialSaver) = viewModel.saveToPasswordManager(credentialSaver)
}
