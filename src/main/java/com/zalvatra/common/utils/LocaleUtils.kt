package com.zalvatra.common.utils

import java.util.Currency
import java.util.Locale

object LocaleUtils {
    /**
     * The symbol of the currency with the ISO 4217 code currencyCode, in its shortest form among
     * the countries that use it: "USD" gives "$", "EUR" gives "€" and "CHF" gives "CHF". A currency
     * no country uses gets the symbol of the default locale.
     */
    fun getCurrencySymbol(currencyCode: String): String {
        val currency = Currency.getInstance(currencyCode)
        return Locale.getAvailableLocales()
            .filter { locale ->
                // Locales without a country have no currency.
                locale.country.length == 2 && try {
                    Currency.getInstance(locale) == currency
                } catch (e: IllegalArgumentException) {
                    false
                }
            }
            .map { currency.getSymbol(it) }
            .minByOrNull { it.length } ?: currency.getSymbol(Locale.getDefault())
    }
}
