/*
 * Tests how Text.grade accepts a typed answer against the accepted answers. Case and punctuation
 * are ignored. Missing accents, apostrophes or spaces pass with a hint, and small typos pass up to
 * a limit. Changed endings do not pass, and neither do words in the known set. Three-letter words
 * pass only when two letters are swapped. Blank input fails without a hint.
 */
package de.lorlevan.parla.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TextTest {
    private fun grade(input: String, vararg accepted: String, known: Set<String> = emptySet()) =
        Text.grade(input, accepted.toList(), known)

    @Test
    fun exactAccentsAndSpelling() {
        assertEquals(Text.Grade(true), grade("ich bin ein mann", "Ich bin ein Mann."))
        assertEquals(Text.Grade(true, "Achte auf Akzente und Apostrophe: Dov'è la stazione?"),
            grade("Dove la stazione", "Dov'è la stazione?"))
        assertEquals(Text.Grade(true, "Achte auf die Schreibweise: Guten Tag"), grade("Gutentag", "Guten Tag"))
    }

    @Test
    fun typosForgivenUpToTheLimit() {
        assertEquals(Text.Grade(true, "Kleiner Tippfehler – richtig: Der Sohn schläft"),
            grade("Der Shon schläft", "Der Sohn schläft"))
        // Two typos in a four-word answer fail, yet two typos in a seven-word answer pass, so the
        // limit grows with the answer's length.
        assertFalse(grade("Meine Muttr arbeitet heir", "Meine Mutter arbeitet hier").correct)
        assertTrue(grade("Ich möchte eine Fahrkatre nach Rmo", "Ich möchte eine Fahrkarte nach Rom").correct)
    }

    @Test
    fun grammaticalEndingsAndKnownWordsAreNoTypos() {
        assertFalse(grade("Ich esse das Brote", "Ich esse das Brot").correct)
        assertTrue(grade("Ich habe einen Bruter", "Ich habe einen Bruder").correct)
        // The same misspelling fails once "bruter" is a known word, since it then counts as a
        // different word rather than a typo.
        assertFalse(grade("Ich habe einen Bruter", "Ich habe einen Bruder", known = setOf("bruter")).correct)
    }

    @Test
    fun threeLetterWordsOnlyBySwapAndEmptyInput() {
        assertTrue(grade("Sei ist eine Frau", "Sie ist eine Frau").correct)
        assertFalse(grade("Sir ist eine Frau", "Sie ist eine Frau").correct)
        // Input of only spaces and punctuation gives Grade(false) with no hint.
        assertEquals(Text.Grade(false), grade(" ?! ", "Sie ist eine Frau"))
    }
}
