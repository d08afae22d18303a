package de.lorlevan.parla.engine

/** Ein Skill = ein Knoten im Skill-Baum. */
data class Skill(
    val id: String,          // stabile ID fürs Fortschritts-Tracking
    val title: String,       // z. B. "der Satz"
    val icon: String,        // Emoji
    val row: Int,            // 0.. -> schaltet erst später frei
    val color: Long,         // Akzentfarbe (ARGB)
    val words: List<Pair<String, String>>,
    val sentences: List<Sentence>,
    val lessonSize: Int,
    val level: String? = null, // optionales CEFR-Niveau
) {
    /**
     * Rounds up. For example, 7 sentences with lessonSize 3 give 3 lessons. lessonSize must not be
     * 0.
     */
    val lessonCount get() = (sentences.size + lessonSize - 1) / lessonSize
    /**
     * The last lesson may hold fewer sentences than lessonSize.
     */
    fun lessonSentences(index: Int): List<Sentence> =
        sentences.subList(index * lessonSize, minOf(sentences.size, (index + 1) * lessonSize))
}
