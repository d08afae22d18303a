package de.lorlevan.parla.engine

import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Builds lessons and standalone practice. Each sentence exercise gets a format
 * picked at weighted random, with the weights shifted by the difficulty level.
 */
class LessonBuilder(
    private val index: CourseIndex,
    private val random: Random = Random.Default,
) {

    private val course get() = index.course

    /**
     * Exercise formats. Which one a given exercise uses depends on the
     * difficulty level — a beginner gets mostly chips and choices, an advanced
     * learner gets more typed recall and listening:
     *
     *  - [BANK_TO]:  build the German sentence from word chips
     *  - [CHOICE]:   pick the German sentence out of several options
     *  - [BANK_FROM]: build the target-language sentence from chips
     *  - [TYPE_TO]:  type the German sentence (active recall)
     *  - [TYPE_FROM]: type the target-language sentence
     *  - [LISTEN]:   hear the sentence (listening)
     */
    enum class Kind { BANK_TO, CHOICE, BANK_FROM, TYPE_TO, TYPE_FROM, LISTEN }

    /**
     * The exercises for a skill's [lessonIndex]-th lesson:
     *
     *  - first: the new sentences in passive formats (choice / bank toward German)
     *  - then a word exercise and a match exercise (when the skill has enough vocabulary)
     *  - last: the new sentences again plus a light review of earlier ones, in active formats
     *
     * [difficulty] (0–1) shifts the formats toward typed recall and listening
     * as the level rises.
     */
    fun lesson(skill: Skill, lessonIndex: Int, listening: Boolean, difficulty: Double = 0.33): List<Exercise> {
        // Clamping keeps every weight formula within its intended range.
        val d = difficulty.coerceIn(0.0, 1.0)
        val fresh = skill.lessonSentences(lessonIndex)
        // d=0 → 1, d=0.33 → 2, d=1 → 3 review sentences.
        val reviewCount = (1 + 2 * d).roundToInt()
        // Review draws only from earlier lessons' sentences, so lesson 0 has none.
        val review = skill.sentences.take(lessonIndex * skill.lessonSize).shuffled(random).take(reviewCount)
        // Lesson 0 uses up to 5 words, lesson 1 up to 7, capped at the skill's vocabulary.
        val wordMix = skill.words.take(min(skill.words.size, 3 + (lessonIndex + 1) * 2))

        // Below 0.67 every fresh sentence is kept. Above it, each one survives with probability
        // 1.6 − d, e.g. 0.8 at d=0.8 and 0.6 at d=1.
        val round1 = fresh
            .filter { d < 0.67 || random.nextDouble() > d - 0.6 } // higher levels skip some
            .map { make(passiveKind(d), it, d) }
        val round2 = (fresh + review).map { make(activeKind(d, listening), it, d) }
        // A word question needs the correct word plus at least two wrong ones, and a match needs
        // four pairs.
        val wordRound = if (wordMix.size >= 3) listOf(word(wordMix, d)) else emptyList()
        val matchRound = if (wordMix.size >= 4) listOf(match(wordMix)) else emptyList()
        return round1.shuffled(random) + wordRound + matchRound + round2.shuffled(random)
    }

    /**
     * Standalone practice over up to ten random sentences from the given
     * skills, with a match and a word exercise when vocabulary is available.
     */
    fun practice(skills: List<Skill>, listening: Boolean, difficulty: Double = 0.33): List<Exercise> {
        val d = difficulty.coerceIn(0.0, 1.0)
        val pool = skills.flatMap { it.sentences }.shuffled(random).take(10)
        val words = skills.flatMap { it.words }
        val exercises = pool.mapIndexed { i, sentence ->
            val kind = if (i < 3 && d < 0.5) passiveKind(d) else activeKind(d, listening)
            make(kind, sentence, d)
        }.toMutableList()
        // min() keeps the insertion index within 0..size, since add() past the end throws. The
        // word index is applied after the match has already been inserted.
        if (words.size >= 4) exercises.add(min(3, exercises.size), match(words))
        if (words.size >= 3) exercises.add(min(7, exercises.size), word(words.shuffled(random).take(6), d))
        return exercises
    }

    /** Weighted pick among the passive formats — higher levels prefer banks. */
    private fun passiveKind(d: Double): Kind {
        // d=0 gives bank 1.0 against choice 1.6. d=1 gives 2.0 against 0.6.
        val bankTo = 1.0 + d
        val choice = 1.6 - d
        return weighted(Kind.BANK_TO to bankTo, Kind.CHOICE to choice)
    }

    /** Weighted pick among the active formats, by difficulty. */
    private fun activeKind(d: Double, listening: Boolean): Kind = weighted(
        Kind.BANK_FROM to 3.0 - 2 * d,
        Kind.BANK_TO to 1.2 * (1 - d),
        Kind.TYPE_TO to 0.6 + 1.4 * d,
        Kind.TYPE_FROM to 0.2 + 2.3 * d,
        Kind.LISTEN to if (listening) 0.3 + 1.2 * d else 0.0,
    )

    /**
     * Negative weights count as zero. The trailing fallback catches floating-point leftovers that
     * keep r just above zero after every subtraction, and it returns the last option whose weight
     * is positive.
     */
    private fun weighted(vararg options: Pair<Kind, Double>): Kind {
        val total = options.sumOf { it.second.coerceAtLeast(0.0) }
        var r = random.nextDouble() * total
        for ((kind, weight) in options) {
            r -= weight.coerceAtLeast(0.0)
            if (r <= 0) return kind
        }
        return options.last { it.second > 0.0 }.first
    }

    /** One sentence exercise in the given [kind]. */
    private fun make(kind: Kind, s: Sentence, d: Double): Exercise = when (kind) {
        Kind.BANK_TO -> Exercise.Bank(s, toGerman = true, chips = chips(s, true, d))
        Kind.BANK_FROM -> Exercise.Bank(s, toGerman = false, chips = chips(s, false, d))
        Kind.CHOICE -> Exercise.Choice(
            sentence = s,
            options = (listOf(s.german.first()) + distractors(s, 2, d)).shuffled(random),
        )
        Kind.TYPE_TO -> Exercise.Type(s, toGerman = true)
        Kind.TYPE_FROM -> Exercise.Type(s, toGerman = false)
        Kind.LISTEN -> Exercise.Listen(s)
    }

    /**
     * A round for studiers who can't or don't want audio: listen exercises
     * degrade to the target-language bank puzzle (the sentence stays practiced).
     */
    fun withoutListening(list: List<Exercise>): List<Exercise> =
        list.map { if (it is Exercise.Listen) Exercise.Bank(it.sentence, toGerman = false, chips = chips(it.sentence, false, 0.5)) else it }

    /**
     * Shifts up to [count] exercises, starting at index [from], to a harder or
     * easier format. Exercises that have no such format stay as they are and
     * don't count toward [count].
     */
    fun adjust(list: List<Exercise>, from: Int, harder: Boolean, count: Int = 3): List<Exercise> {
        var changed = 0
        return list.mapIndexed { i, e ->
            if (i < from || changed >= count) e else {
                val next = if (harder) harder(e) else easier(e)
                // easier/harder return the same instance when no format change exists, so this
                // identity check keeps unchanged exercises from counting toward the limit.
                if (next !== e) changed++
                next
            }
        }
    }

    /** The next easier format for an exercise. */
    private fun easier(e: Exercise): Exercise = when (e) {
        is Exercise.Type -> Exercise.Bank(e.sentence, e.toGerman, chips = chips(e.sentence, e.toGerman, 0.0))
        is Exercise.Listen -> Exercise.Bank(e.sentence, toGerman = false, chips = chips(e.sentence, false, 0.0))
        is Exercise.Bank -> if (!e.toGerman) Exercise.Bank(e.sentence, toGerman = true, chips = chips(e.sentence, true, 0.0)) else e
        else -> e
    }

    /** The next harder format: banks become typing, choices become banks. */
    private fun harder(e: Exercise): Exercise = when (e) {
        is Exercise.Bank -> Exercise.Type(e.sentence, e.toGerman)
        is Exercise.Choice -> Exercise.Bank(e.sentence, toGerman = false, chips = chips(e.sentence, false, 1.0))
        else -> e
    }

    /** Word chips: the answer's words plus distractors, shuffled. */
    private fun chips(s: Sentence, toGerman: Boolean, d: Double): List<String> {
        val answer = if (toGerman) s.german.first() else s.target.first()
        val answerTokens = Text.tokens(answer).map { index.display(it, toGerman) }
        // The comparison ignores case, so a pool word that differs from an answer word only in
        // case is never offered as a distractor.
        val answerSet = answerTokens.map { it.lowercase() }.toSet()
        val unitPool = (if (toGerman) index.germanTokensBySkill else index.targetTokensBySkill)[s.skillId] ?: emptySet()
        val wholePool = if (toGerman) index.germanTokens else index.targetTokens
        // At d ≥ 0.5 same-skill tokens come first, which makes distractors harder to tell apart.
        // Only displayed forms are deduplicated, after mapping.
        val pool = (if (d >= 0.5) unitPool.shuffled(random) + wholePool.shuffled(random) else wholePool.shuffled(random))
            .map { index.display(it, toGerman) }
            .distinct()
            .filter { it.lowercase() !in answerSet }
        // Distractor count: d=0 → 2, d=0.33 → 3, d=1 → 6.
        val extras = (2 + 4 * d).roundToInt().coerceIn(2, 6)
        return (answerTokens + pool.take(extras)).shuffled(random)
    }

    /** Closed-choice distractors: other German sentences, same unit first at higher levels. */
    private fun distractors(s: Sentence, n: Int, d: Double): List<String> {
        val sameUnit = course.skill(s.skillId)?.sentences?.filter { it != s }.orEmpty().shuffled(random)
        val other = course.allSentences.filter { it.skillId != s.skillId }.shuffled(random)
        // Normalized forms of every accepted German answer are excluded, not just the first.
        val answers = s.german.map { Text.norm(it) }.toSet()
        val pool = if (d >= 0.5) sameUnit + other else other + sameUnit
        return pool
            .map { it.german.first() }
            .filter { Text.norm(it) !in answers }
            .distinct()
            .take(n)
    }

    /** A multiple-choice vocabulary question with plausible distractors. */
    private fun word(words: List<Pair<String, String>>, d: Double): Exercise.Word {
        val correct = words.random(random)
        val wrongCount = if (d >= 0.5) 3 else 2
        val wrong = words
            .filter { it.first != correct.first && it.second != correct.second }
            .shuffled(random)
            .take(wrongCount)
        return Exercise.Word(correct, (wrong + correct).map { it.first }.shuffled(random))
    }

    /** A matching puzzle. */
    private fun match(words: List<Pair<String, String>>): Exercise.Match {
        val seen = HashSet<String>()
        // Both sides share one set, and the "t:" prefix keeps a first value from clashing with an
        // identical second value. No two chosen pairs repeat either side, and at most 5 pairs are
        // taken.
        val pairs = words.shuffled(random).filter { seen.add(it.second) && seen.add("t:${it.first}") }.take(5)
        return Exercise.Match(pairs)
    }
}
