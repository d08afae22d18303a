package de.lorlevan.parla.data

/** API error carrying a status and an error code. */
class ApiException(val status: Int, val code: String, message: String) : Exception(message)
