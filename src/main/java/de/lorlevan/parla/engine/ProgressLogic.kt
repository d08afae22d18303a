package de.lorlevan.parla.engine

import java.time.LocalDate
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Spiellogik als reine Funktionen über Progress. */
object ProgressLogic {
    const val HEARTS = 3
    const val BASE_XP = 10            // Basis-XP pro Lektion
    const val ACCURACY_WEIGHT = 0.35  // Gewicht der rohen Session-Trefferquote im Blend

    // Beta-Vorwissen für die Schwierigkeit: ein neuer Skill schätzt man so, als
    // hätte man PRIOR_WEIGHT Antworten mit PRIOR_ACCURACY bereits hinter sich -
    // ein einzelner Tippfehler bewegt ihn dadurch nicht.
    private const val PRIOR_ACCURACY = 0.75
    private const val PRIOR_WEIGHT = 10.0

    /**
     * Reset drops the whole course and skips XP. A Lesson for a missing course or unknown skill
     * returns p unchanged, also without XP.
     */
    fun apply(p: Progress, e: LearnEvent, course: Course?): Progress {
        val skills = (p.courses[e.course] ?: emptyMap()).toMutableMap()
        when (e) {
            is LearnEvent.Reset -> return p.copy(courses = p.courses - e.course)
            is LearnEvent.Lesson -> {
                if (course == null) return p
                val total = course.skill(e.skill)?.lessonCount ?: return p
                val old = skills[e.skill] ?: SkillProgress()
                val wasDone = old.lessons >= total
                // max keeps the count from dropping when an earlier lesson is replayed.
                val lessons = max(old.lessons, e.lesson + 1)
                // Wiederholung (Skill schon abgeschlossen) -> Intervall verlängern
                var reps = old.reps
                var last = old.lastPracticed
                // First completion sets reps to at least 1. Each later lesson on a finished skill
                // adds one, lengthening its interval.
                if (!wasDone && lessons >= total) reps = max(1, reps)
                else if (wasDone) reps += 1
                // Only completed skills get a timestamp. max keeps an older event from moving it
                // back.
                if (lessons >= total) last = max(last, e.at)
                val (acc, answers) = blend(old.accuracy, old.answers, e.correct, e.total)
                skills[e.skill] = SkillProgress(lessons, last, reps, acc, answers)
            }
            is LearnEvent.Practice -> {
                for (id in e.skills) {
                    // Practice never creates progress for skills that have none yet.
                    val cur = skills[id] ?: continue
                    val (acc, answers) = blend(cur.accuracy, cur.answers, e.correct, e.total)
                    skills[id] = cur.copy(
                        lastPracticed = max(cur.lastPracticed, e.at),
                        reps = cur.reps + 1,          // Review erhöht das Intervall
                        accuracy = acc, answers = answers,
                    )
                }
            }
        }
        // XP is summed per day key. Zero or negative XP leaves the map untouched.
        val xp = if (e.xp > 0) p.xp + (e.day to ((p.xp[e.day] ?: 0) + e.xp)) else p.xp
        return Progress(p.courses + (e.course to skills), xp)
    }

    fun isDone(p: Progress, course: Course, skill: Skill): Boolean =
        p.skill(course.id, skill.id).lessons >= skill.lessonCount

    fun rowOpen(p: Progress, course: Course, row: Int): Boolean =
        course.skills.filter { it.row < row }.all { isDone(p, course, it) }

    /** 0 Stufen (nicht gelernt) bis 5 (frisch). Vergessenskurve: je länger kein
     *  Üben, desto mehr Stufen runter; häufiges Üben verlängert das
     *  Intervall. */
    fun strength(p: Progress, course: Course, skill: Skill,
                 now: Long = System.currentTimeMillis()): Int {
        val sp = p.skill(course.id, skill.id)
        if (sp.lessons < skill.lessonCount) return 0
        val days = (now - sp.lastPracticed) / 86_400_000.0
        // Capping reps at 6 limits the interval to 64 days.
        val interval = 2.0.pow(min(sp.reps, 6)) // 1,2,4,8,16,32,64 Tage
        // Example: reps 1 gives interval 2. After 1 day, floor(1/2*4) = 2, so strength is 3. A
        // finished skill never falls below 1.
        return max(1, 5 - floor(days / interval * 4).toInt())
    }

    /** Aktuelle Streak-Tage (heute oder gestern muss aktiv sein). */
    fun streak(xp: Map<String, Int>, today: LocalDate = LocalDate.now()): Int {
        // With no XP yet today, counting starts yesterday, so the streak survives until the day
        // ends.
        var d = if ((xp[today.toString()] ?: 0) > 0) today else today.minusDays(1)
        var n = 0
        while ((xp[d.toString()] ?: 0) > 0) { n++; d = d.minusDays(1) }
        return n
    }

    fun lessonXp(heartsLeft: Int): Int = BASE_XP + heartsLeft

    /** Mischt eine Session-Trefferquote in den Gesamtschnitt eines Skills. Die
     *  erste Session setzt den Wert direkt; danach wiegt die rohe Trefferquote
     *  der Session schwächer als der bisherige Gesamtschnitt, sodass ein
     *  einzelner Ausreißer den Schnitt nicht abstürzen lässt. */
    fun blend(accuracy: Double, answers: Int, correct: Int, total: Int): Pair<Double, Int> {
        if (total <= 0) return accuracy to answers
        val session = correct.toDouble() / total
        val next = if (answers == 0) session
                   else accuracy * (1 - ACCURACY_WEIGHT) + session * ACCURACY_WEIGHT
        // Capping answers keeps the sum from overflowing Int.
        return next to min(1_000_000, answers + total)
    }

    /** Geschätzte Trefferquote eines Skills für die Schwierigkeit: die eigene
     *  Statistik wird mit der des Gesamtwissens des Kurses geglättet (Beta-
     *  Prior) - so ist die Anzeige schon vor den ersten Antworten plausibel und
     *  ein einzelner Tippfehler bewegt sie kaum, erst viele Antworten ziehen sie
     *  spürbar nach unten. */
    fun estimatedAccuracy(p: Progress, course: Course, skill: Skill): Double {
        val sp = p.courses[course.id].orEmpty().values.filter { it.answers > 0 }
        val totalAnswers = sp.sumOf { it.answers }.toDouble()
        val prior = (sp.sumOf { it.accuracy * it.answers } + PRIOR_ACCURACY * PRIOR_WEIGHT) /
                    (totalAnswers + PRIOR_WEIGHT)
        val own = p.skill(course.id, skill.id)
        // Example: 10 own answers at 0.5 with prior 0.75 gives (5 + 7.5) / 20 = 0.625. With no
        // answers this is just the prior.
        return (own.accuracy * own.answers + prior * PRIOR_WEIGHT) /
               (own.answers + PRIOR_WEIGHT)
    }

    /** Schwierigkeit 0.0 (leicht) bis 1.0 (schwer) aus [estimatedAccuracy].
     *  Bis 65 % Trefferquote gilt ein Skill als leicht, ab 95 % als schwer. */
    fun difficulty(p: Progress, course: Course, skill: Skill): Double =
        ((estimatedAccuracy(p, course, skill) - 0.65) / 0.30).coerceIn(0.0, 1.0)

    fun difficultyLabel(d: Double): String =
        when { d < 0.34 -> "Leicht"; d < 0.67 -> "Mittel"; else -> "Schwer" }
}
