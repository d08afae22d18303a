package de.lorlevan.parla.engine

/**
 * A course: its metadata, skills and glossaries.
 */
data class Course(
    val id: String,
    val name: String,
    val flag: String,
    val version: Long,
    val hash: String,
    val tts: String,
    val chars: List<String>,
    val keepCap: Set<String>,
    val skills: List<Skill>,
    val gloss: Map<String, String>,
    val glossDe: Map<String, String>,
) {
    /** Distinct skill rows, ascending. */
    val rows: List<Int> by lazy { skills.map { it.row }.distinct().sorted() }

    /** Every sentence across all skills. */
    val allSentences: List<Sentence> by lazy { skills.flatMap { it.sentences } }

    /** Look up a skill by id. */
    fun skill(id: String): Skill? = skills.find { it.id == id }
}
