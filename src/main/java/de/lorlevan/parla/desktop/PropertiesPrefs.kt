/*
 * Holds settings in an in-memory Properties, loaded at construction when the file exists, and
 * writes the whole set back on every put. Both reads and writes lock on that Properties object.
 */
package de.lorlevan.parla.desktop

import de.lorlevan.parla.data.Prefs
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Tiny `java.util.Properties`-backed [Prefs]. Rewrites the file on every change.
 */
class PropertiesPrefs(private val file: File) : Prefs {
    private val props = Properties()

    init {
        if (file.exists()) {
            FileInputStream(file).use { props.load(it) }
        }
    }

    override fun getString(key: String): String? = synchronized(props) { props.getProperty(key) }

    override fun putString(key: String, value: String?) {
        synchronized(props) {
            // A null value deletes the key instead of storing it.
            if (value == null) props.remove(key) else props.setProperty(key, value)
            save()
        }
    }

    /**
     * Only exactly "true" or "false" parse; anything else, or a missing key, yields default.
     */
    override fun getBoolean(key: String, default: Boolean): Boolean =
        getString(key)?.toBooleanStrictOrNull() ?: default

    override fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())

    private fun save() {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        FileOutputStream(tmp).use { props.store(it, "Parla settings") }
        // When the rename onto the existing file fails, the old file is removed and the rename is
        // tried again.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
        // Restrict the file to its owner.
        file.setReadable(false, false)
        file.setReadable(true, true)
        file.setWritable(false, false)
        file.setWritable(true, true)
    }
}
