/*
 * Grades a typed answer against a list of accepted answers, trying successively looser forms of
 * both: normalized, then with accents and apostrophes stripped, then without spaces or hyphens. If
 * none of those match, it compares word by word and allows a small number of typos, except where a
 * word differs only by a grammatical ending or appears in the known set.
 */
package de.lorlevan.parla.engine

import java.text.Normalizer

/** Norm/Loose/Compact-Vergleichsschichten + erlaubter Fehlgriff. */
object Text {
    data class Grade(val correct: Boolean, val note: String? = null)

    private val PUNCT = Regex("[¿¡.,!?;:\"«»…“”„]")
    private val SPACES = Regex("\\s+")
    private val MARKS = Regex("\\p{M}+")

    fun tokens(s: String): List<String> =
        PUNCT.replace(s, " ").trim().split(SPACES).filter { it.isNotEmpty() }

    /**
     * Apostrophe variants are unified before punctuation is removed, so apostrophes survive norm
     * and are dropped only by loose.
     */
    fun norm(s: String): String =
        s.lowercase().replace('\u2019', '\'').replace('‘', '\'').replace('`', '\'').replace('´', '\'')
            .let { PUNCT.replace(it, " ") }
            .let { SPACES.replace(it, " ").trim() }

    // NFD zerlegt ß/œ/æ nicht — darum explizit.
    fun loose(s: String): String =
        Normalizer.normalize(s.replace("'", ""), Normalizer.Form.NFD)
            .replace(MARKS, "")
            .replace("ß", "ss").replace("œ", "oe").replace("æ", "ae")

    /**
     * Example: "Wochen-Ende" and "wochen ende" both become "wochenende".
     */
    fun compact(s: String): String = loose(norm(s)).replace(" ", "").replace("-", "")

    fun key(word: String): String = loose(norm(word))

    /**
     * Counts an adjacent swap as one edit, so "ab" against "ba" gives 1, not 2.
     */
    fun levenshtein(a: String, b: String): Int {
        val d = Array(a.length + 1) { i -> IntArray(b.length + 1) { j -> if (i == 0) j else if (j == 0) i else 0 } }
        for (i in 1..a.length) for (j in 1..b.length) {
            val cost = if (a[i - 1] == b[j - 1]) 0 else 1
            d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
            if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1])
                d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
        }
        return d[a.length][b.length]
    }

    private val ENDINGS = listOf("s", "n", "e", "t", "d", "r", "m", "es", "en", "er", "em", "ed")
    private fun grammar(x: String, y: String): Boolean {
        // Example: "gut" and "guten" differ by the ending "en", and "guten" and "gutem" differ
        // only in a final letter from nmrse; both count as grammar and not as typos.
        if (ENDINGS.any { x + it == y || y + it == x }) return true
        return x.length == y.length && x.length > 1 &&
            x.dropLast(1) == y.dropLast(1) &&
            x.last() in "nmrse" && y.last() in "nmrse"
    }

    private fun isTypo(wanted: String, typed: String): Boolean {
        if (grammar(wanted, typed)) return false
        if (wanted.length < 3) return false
        val d = levenshtein(wanted, typed)
        // For three-letter words, equal letters with distance 1 allow only a swap of two adjacent
        // letters, such as "der" and "dre".
        if (wanted.length == 3) return d == 1 && wanted.toList().sorted() == typed.toList().sorted()
        if (wanted.length < 6 && wanted.first() != typed.firstOrNull()) return false
        // Words of length 3 to 7 allow distance 1; words of 8 or more letters allow 2.
        return d <= if (wanted.length >= 8) 2 else 1
    }

    fun grade(input: String, accepted: List<String>, known: Set<String> = emptySet()): Grade {
        val n = norm(input)
        if (n.isEmpty()) return Grade(false)
        // Checks run from strictest to loosest, so an exact normalized match returns no note.
        if (accepted.any { norm(it) == n }) return Grade(true)
        accepted.firstOrNull { loose(norm(it)) == loose(n) }?.let { return Grade(true, "Achte auf Akzente und Apostrophe: $it") }
        accepted.firstOrNull { compact(it) == compact(n) }?.let { return Grade(true, "Achte auf die Schreibweise: $it") }

        val got = n.split(' ')
        for (a in accepted) {
            val want = norm(a).split(' ')
            if (want.size != got.size) continue
            var typos = 0; var ok = true
            for (i in want.indices) {
                if (want[i] == got[i]) continue
                val x = loose(want[i]); val y = loose(got[i])
                if (x == y) continue
                // Words are compared in their loose form, so the typed word is also checked
                // against known in that form.
                if (y in known || !isTypo(x, y)) { ok = false; break }
                typos++
            }
            // One typo is allowed per answer, or two when the accepted answer has six or more
            // words.
            if (ok && typos in 1..(if (want.size >= 6) 2 else 1)) return Grade(true, "Kleiner Tippfehler – richtig: $a")
        }
        return Grade(false)
    }
}
