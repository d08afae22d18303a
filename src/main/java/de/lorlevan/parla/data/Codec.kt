/*
 * Codec turns org.json objects into the engine's domain types and back: course definitions, the
 * course list, progress, learn events and settings. Course text is only parsed, while the other
 * sections pair a parser with a serializer that writes the same keys the parser reads, so values
 * survive a save-and-load round trip. Required keys are read with get* calls, which throw
 * JSONException when the key is absent. Optional keys are read with opt* calls and fall back to
 * defaults.
 */
package de.lorlevan.parla.data

import de.lorlevan.parla.engine.Course
import de.lorlevan.parla.engine.LearnEvent
import de.lorlevan.parla.engine.Progress
import de.lorlevan.parla.engine.Sentence
import de.lorlevan.parla.engine.Skill
import de.lorlevan.parla.engine.SkillProgress
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON ⇄ domain objects.
 */
object Codec {

    // ── Course ─────────────────────────────────────────────────────────────────
    fun parseCourse(text: String, hash: String): Course {
        val o = JSONObject(text)
        // A missing lessonSize becomes 4, and any value is clamped to 1..20, so 0 becomes 1 and 50
        // becomes 20. Every Skill in the course receives this same value.
        val lessonSize = o.optInt("lessonSize", 4).coerceIn(1, 20)
        val skillsJson = o.getJSONArray("skills")
        val skills = (0 until skillsJson.length()).map { i ->
            val s = skillsJson.getJSONObject(i)
            val id = s.getString("id")
            val wordsJson = s.optJSONArray("words")
            // The words array is optional. Each entry must be an array whose first two strings
            // become a pair, and any further elements are ignored.
            val words = if (wordsJson == null) emptyList()
                        else (0 until wordsJson.length()).map { j ->
                            val p = wordsJson.getJSONArray(j); p.getString(0) to p.getString(1)
                        }
            val sentsJson = s.getJSONArray("sentences")
            val sentences = (0 until sentsJson.length()).map { j ->
                val x = sentsJson.getJSONObject(j)
                // Each Sentence is tagged with the id of the skill that contains it.
                Sentence(strings(x.getJSONArray("t")), strings(x.getJSONArray("de")), id)
            }
            // The icon and color have defaults, and an absent or empty level becomes null rather
            // than an empty string.
            Skill(id, s.getString("title"), s.optString("icon", "⭐"), s.getInt("row"),
                parseColor(s.optString("color", "#1cb0f6")), words, sentences, lessonSize,
                s.optString("level", "").takeIf { it.isNotEmpty() })
        }
        return Course(
            id = o.getString("id"),
            name = o.getString("name"),
            flag = o.optString("flag", ""),
            version = o.optLong("version", 1),
            hash = hash,
            tts = o.getString("tts"),
            chars = o.optJSONArray("chars")?.let(::strings) ?: emptyList(),
            keepCap = o.optJSONArray("keepCap")?.let(::strings)?.toSet() ?: emptySet(),
            skills = skills,
            gloss = stringMap(o.optJSONObject("gloss")),
            glossDe = stringMap(o.optJSONObject("glossDe"))
        )
    }

    /**
     * Returns an ARGB Long. Only strings with exactly six digits after the optional '#' are
     * parsed; for example, "#ff0000" becomes 0xFFFF0000. Any other length, such as "#abc" or an
     * eight-digit value, yields the default blue.
     */
    private fun parseColor(hex: String): Long {
        val h = hex.removePrefix("#")
        // No alpha in the hex → fully opaque; a bare RGB int would leave the color transparent.
        return if (h.length == 6) (0xFF000000L or h.toLong(16)) else 0xFF1CB0F6L
    }
    private fun strings(a: JSONArray) = (0 until a.length()).map { a.getString(it) }
    private fun stringMap(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        val m = HashMap<String, String>()
        // Keys are lowercased. If two keys differ only by case, whichever comes later in key
        // iteration overwrites the other.
        o.keys().forEach { k -> m[k.lowercase()] = o.getString(k) }
        return m
    }

    // ── Course list / info ─────────────────────────────────────────────────────
    data class CourseInfo(val id: String, val name: String, val flag: String, val version: Long, val hash: String)
    /**
     * Returns the list-level hash paired with the entries. The id, name and hash fields are
     * required, while flag and version default to "" and 0.
     */
    fun parseCourseList(o: JSONObject): Pair<String, List<CourseInfo>> {
        val arr = o.getJSONArray("courses")
        val list = (0 until arr.length()).map { i ->
            val c = arr.getJSONObject(i)
            CourseInfo(c.getString("id"), c.getString("name"), c.optString("flag"), c.optLong("version"), c.getString("hash"))
        }
        return o.getString("hash") to list
    }
    /**
     * Writes the same keys parseCourseList reads, so its output parses back to an equal hash and
     * list.
     */
    fun courseListJson(hash: String, list: List<CourseInfo>): JSONObject = JSONObject()
        .put("hash", hash)
        .put("courses", JSONArray().also { arr -> list.forEach { arr.put(JSONObject()
            .put("id", it.id).put("name", it.name).put("flag", it.flag).put("version", it.version).put("hash", it.hash)) } })

    // ── Progress ───────────────────────────────────────────────────────────────
    fun parseProgress(o: JSONObject): Progress {
        // Builds a nested map of course id to skill id to SkillProgress. Without a "courses"
        // object, the result is an empty map.
        val courses = HashMap<String, Map<String, SkillProgress>>()
        o.optJSONObject("courses")?.let { cs ->
            cs.keys().forEach { cid ->
                val skills = HashMap<String, SkillProgress>()
                val sj = cs.getJSONObject(cid)
                sj.keys().forEach { sid ->
                    val p = sj.getJSONObject(sid)
                    // Absent counters and lastPracticed default to 0, and accuracy defaults to
                    // 0.0, so a partial record still loads.
                    skills[sid] = SkillProgress(
                        lessons = p.optInt("lessons"),
                        lastPracticed = p.optLong("lastPracticed"),
                        reps = p.optInt("reps"),
                        accuracy = p.optDouble("accuracy", 0.0),
                        answers = p.optInt("answers")
                    )
                }
                courses[cid] = skills
            }
        }
        val xp = HashMap<String, Int>()
        // Each xp value must be an integer; a non-numeric value makes getInt throw.
        o.optJSONObject("xp")?.let { x -> x.keys().forEach { xp[it] = x.getInt(it) } }
        return Progress(courses, xp)
    }
    fun progressJson(p: Progress): JSONObject {
        val courses = JSONObject()
        p.courses.forEach { (cid, skills) ->
            val sj = JSONObject()
            skills.forEach { (sid, s) ->
                sj.put(sid, JSONObject().put("lessons", s.lessons).put("lastPracticed", s.lastPracticed)
                    .put("reps", s.reps).put("accuracy", s.accuracy).put("answers", s.answers))
            }
            courses.put(cid, sj)
        }
        val xp = JSONObject(); p.xp.forEach { (d, v) -> xp.put(d, v) }
        return JSONObject().put("courses", courses).put("xp", xp)
    }

    // ── Events ─────────────────────────────────────────────────────────────────
    fun eventJson(e: LearnEvent): JSONObject = JSONObject()
        .put("id", e.id).put("course", e.course).put("at", e.at).also { o ->
            when (e) {
                is LearnEvent.Lesson -> o.put("type", "lesson").put("skill", e.skill).put("lesson", e.lesson)
                    .put("xp", e.xp).put("day", e.day).put("correct", e.correct).put("total", e.total)
                is LearnEvent.Practice -> o.put("type", "practice").put("skills", JSONArray(e.skills))
                    .put("xp", e.xp).put("day", e.day).put("correct", e.correct).put("total", e.total)
                is LearnEvent.Reset -> o.put("type", "reset").put("day", e.day)
            }
        }
    fun parseEvent(o: JSONObject): LearnEvent? {
        // The id and course fields are required for every type, while at and day default to 0 and
        // "".
        val id = o.getString("id"); val course = o.getString("course")
        val at = o.optLong("at"); val day = o.optString("day")
        return when (o.optString("type")) {
            "lesson" -> LearnEvent.Lesson(id, course, o.getString("skill"), o.getInt("lesson"), o.getInt("xp"), day, at, o.optInt("correct"), o.optInt("total"))
            "practice" -> LearnEvent.Practice(id, course, strings(o.getJSONArray("skills")), o.getInt("xp"), day, at, o.optInt("correct"), o.optInt("total"))
            "reset" -> LearnEvent.Reset(id, course, day, at)
            else -> null // unknown event types are ignored, not fatal
        }
    }
    fun eventsJson(list: List<LearnEvent>): JSONArray = JSONArray().also { a -> list.forEach { a.put(eventJson(it)) } }
    /**
     * Because mapNotNull drops events of unknown type, the remaining events keep their order.
     */
    fun parseEvents(a: JSONArray): List<LearnEvent> = (0 until a.length()).mapNotNull { parseEvent(a.getJSONObject(it)) }

    // ── Settings ───────────────────────────────────────────────────────────────
    data class Settings(val goal: Int = 20, val sound: Boolean = true, val listen: Boolean = true, val course: String? = null)
    fun parseSettings(o: JSONObject) = Settings(
        goal = o.optInt("goal", 20), sound = o.optBoolean("sound", true),
        listen = o.optBoolean("listen", true),
        course = if (o.isNull("course")) null else o.optString("course").takeIf { it.isNotEmpty() }
    )
    fun settingsJson(s: Settings): JSONObject = JSONObject().put("goal", s.goal).put("sound", s.sound)
        .put("listen", s.listen).put("course", s.course ?: JSONObject.NULL)
}
