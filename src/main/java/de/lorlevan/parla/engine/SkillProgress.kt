package de.lorlevan.parla.engine

/** Fortschritt eines Skills. Zeit als epoch millis. */
data class SkillProgress(
    val lessons: Int = 0,        // abgeschlossene Lektionen
    val lastPracticed: Long = 0, // epoch ms - für die Vergessenskurve
    val reps: Int = 0,           // Wiederholungen -> längeres Intervall
    val accuracy: Double = 0.0,  // Gesamt-Trefferquote 0.0..1.0 (EMA, 0 = unbekannt)
    val answers: Int = 0,        // eingeflossene Antworten (0 = noch keine Session)
)
