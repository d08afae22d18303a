/*
 * Stores skill progress keyed by course, then skill, plus XP per key.
 */
package de.lorlevan.parla.engine

data class Progress(
    val courses: Map<String, Map<String, SkillProgress>> = emptyMap(),
    val xp: Map<String, Int> = emptyMap(),
) {
    /**
     * An unknown course or skill yields a default SkillProgress, never null.
     */
    fun skill(courseId: String, skillId: String): SkillProgress =
        courses[courseId]?.get(skillId) ?: SkillProgress()
}
