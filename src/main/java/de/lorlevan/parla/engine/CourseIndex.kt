package de.lorlevan.parla.engine

/**
 * Live word index built from a [Course]: vocabulary, *proper-name tokens* (capitals inside
 * sentences), a per-skill vocabulary, and an auto-glossary (word to translation, first taught
 * meaning wins).
 */
class CourseIndex(val course: Course) {
    /**
     * Words listed in keepCap stay capitalised even if never seen mid-sentence.
     */
    private val capTarget = hashSetOf<String>().also { it.addAll(course.keepCap) }
    private val capGerman = hashSetOf<String>()
    val targetTokens = linkedSetOf<String>()
    val germanTokens = linkedSetOf<String>()
    val targetTokensBySkill = hashMapOf<String, LinkedHashSet<String>>()
    val germanTokensBySkill = hashMapOf<String, LinkedHashSet<String>>()

    /** Keys of all sentence tokens plus the tokens of every skill word, computed once. */
    val knownTarget: Set<String> by lazy { (targetTokens + course.skills.flatMap { s ->
        s.words.flatMap { Text.tokens(it.first) } }).mapTo(hashSetOf()) { Text.key(it) } }
    val knownGerman: Set<String> by lazy { (germanTokens + course.skills.flatMap { s ->
        s.words.flatMap { Text.tokens(it.second) } }).mapTo(hashSetOf()) { Text.key(it) } }

    /** word.lowercase() -> translation (gloss, first meaning wins). */
    val glossTarget: Map<String, String>
    val glossGerman: Map<String, String>

    private fun collect(text: String, into: MutableSet<String>, caps: MutableSet<String>,
                        perSkill: MutableSet<String>) {
        Text.tokens(text).forEachIndexed { i, w ->
            if (i > 0 && w.first().isUpperCase()) caps.add(w)  // capitalised mid-sentence = proper name
            into.add(w)
            perSkill.add(w)
        }
    }

    init {
        for (s in course.allSentences) {
            val t = targetTokensBySkill.getOrPut(s.skillId) { linkedSetOf() }
            val g = germanTokensBySkill.getOrPut(s.skillId) { linkedSetOf() }
            for (x in s.target) collect(x, targetTokens, capTarget, t)
            for (x in s.german) collect(x, germanTokens, capGerman, g)
        }
        // The course's own gloss is copied in first, so putIfAbsent below never replaces it; skill
        // words only fill gaps.
        val gt = HashMap<String, String>(course.gloss)
        val gg = HashMap<String, String>(course.glossDe)
        for (skill in course.skills) for ((t, d) in skill.words) {
            // The first skill that teaches a word fixes its gloss; later skills with the same word
            // are ignored.
            gt.putIfAbsent(t.lowercase(), d)
            gg.putIfAbsent(d.lowercase(), t)
        }
        glossTarget = gt
        glossGerman = gg
    }

    fun known(german: Boolean): Set<String> = if (german) knownGerman else knownTarget

    /** Proper names keep their capital; ordinary words lowercase out of sentence position
     *  ('Essen' to 'essen'). */
    fun display(word: String, german: Boolean): String {
        val caps = if (german) capGerman else capTarget
        if (word in caps) return word
        return if (word.isNotEmpty()) word[0].lowercase() + word.substring(1) else word
    }

    fun hint(word: String, german: Boolean): String? {
        // Spaces are kept, as in the stored keys, so multi-word input finds its entry.
        val key = Text.norm(word)
        return (if (german) glossGerman else glossTarget)[key]
    }
}
