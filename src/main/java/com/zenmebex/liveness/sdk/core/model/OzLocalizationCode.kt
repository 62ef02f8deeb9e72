/*
 * Maps the supported interface languages to Locales and resolves a requested language to one of
 * them, falling back to EN whenever nothing matches.
 */
package com.zenmebex.liveness.sdk.core.model

import java.util.Locale

enum class OzLocalizationCode(val locale: Locale) {
    EN(Locale.ENGLISH),
    RU(Locale.forLanguageTag("ru")),
    KK(Locale.forLanguageTag("kk")),
    HY(Locale.forLanguageTag("hy")),
    KY(Locale.forLanguageTag("ky")),
    TR(Locale.forLanguageTag("tr")),
    ES(Locale.forLanguageTag("es")),
    PT(Locale("pt", "BR"))
    ;

    companion object {
        /**
         * Matches the constant name ignoring case, so "kk" gives KK but "pt-BR" gives EN.
         */
        fun from(locale: String): OzLocalizationCode {
            return values().firstOrNull { it.name.equals(locale, ignoreCase = true) } ?: EN
        }

        /**
         * Only the language part counts, so Locale("pt", "PT") also gives PT, whose own locale is
         * pt-BR.
         */
        fun from(locale: Locale): OzLocalizationCode {
            return when (locale.language.lowercase(Locale.getDefault())) {
                "ru" -> RU
                "kk" -> KK
                "es" -> ES
                "hy" -> HY
                "ky" -> KY
                "pt" -> PT
                "tr" -> TR
                else -> EN
            }
        }
    }
}
