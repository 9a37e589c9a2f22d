/*
 * Lists selectable interface languages, each with an optional tag and a label resource chosen per
 * constant.
 */
package com.brivofen.ui.settings

import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.settings_language_arabic
import com.brivofen.ui.resources.settings_language_chinese
import com.brivofen.ui.resources.settings_language_english
import com.brivofen.ui.resources.settings_language_russian
import com.brivofen.ui.resources.settings_language_system
import org.jetbrains.compose.resources.StringResource

enum class UiLanguageOption(val tag: String?) {
    /**
     * SYSTEM alone has a null tag, so code reading tag must handle null.
     */
    SYSTEM(null),
    ENGLISH("en"),
    RUSSIAN("ru"),
    ARABIC("ar"),
    CHINESE("zh");

    /**
     * Recomputed on each access; the exhaustive when makes every new constant need a label.
     */
    val labelRes: StringResource
        get() = when (this) {
            SYSTEM -> Res.string.settings_language_system
            ENGLISH -> Res.string.settings_language_english
            RUSSIAN -> Res.string.settings_language_russian
            ARABIC -> Res.string.settings_language_arabic
            CHINESE -> Res.string.settings_language_chinese
        }

    companion object
}
