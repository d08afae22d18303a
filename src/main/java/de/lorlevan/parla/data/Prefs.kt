/*
 * Abstracts the string and boolean key/value storage behind LocalStore's login fields and flags.
 */
package de.lorlevan.parla.data

/**
 * Plain string+boolean key/value store.
 */
interface Prefs {
    /**
     * LocalStore treats a null result as unset and falls back to its default.
     */
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
}
