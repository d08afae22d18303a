package de.lorlevan.parla.engine

/**
 * A single exercise. `solution` is the canonical answer.
 */
sealed class Exercise {
    abstract val solution: String

    /** Word multiple-choice: pick the matching term from the options. */
    data class Word(val word: Pair<String, String>, val options: List<String>) : Exercise() {
        /**
         * The first element of the pair is the answer.
         */
        override val solution get() = word.first
    }

    /** A sentence to translate, either typed or built from word chips. */
    data class Type(val sentence: Sentence, val toGerman: Boolean) : Exercise() {
        /**
         * With toGerman the first target phrasing is shown and any German phrasing is accepted,
         * otherwise the reverse; an empty list throws.
         */
        val prompt get() = if (toGerman) sentence.target[0] else sentence.german[0]
        val accepted get() = if (toGerman) sentence.german else sentence.target
        override val solution get() = accepted[0]
    }
    data class Bank(val sentence: Sentence, val toGerman: Boolean, val chips: List<String>) : Exercise() {
        /**
         * Same direction rule as Type.
         */
        val prompt get() = if (toGerman) sentence.target[0] else sentence.german[0]
        val accepted get() = if (toGerman) sentence.german else sentence.target
        override val solution get() = accepted[0]
    }

    /** Translate by choice. */
    data class Choice(val sentence: Sentence, val options: List<String>) : Exercise() {
        /**
         * Always the first German phrasing, since this type has no direction flag.
         */
        override val solution get() = sentence.german[0]
    }

    /** Hear a sentence, type what you heard. */
    data class Listen(val sentence: Sentence) : Exercise() {
        override val solution get() = sentence.target[0]
    }

    /** Match a small set of pairs. `solution` is empty. */
    data class Match(val pairs: List<Pair<String, String>>) : Exercise() {
        override val solution get() = ""
    }
}
