/*
 * Reads and writes a preferences snapshot as one JSON object file. read builds a frozen Editor
 * from the file, or an empty one when the file is absent, and turns parse and value errors into
 * StoreCorruptionException. write tags each value with its type letter and replaces the file
 * through a temporary copy. The file comes from adapter once, on first use.
 */
package datastore

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import preferences.Editor
import store.StoreCorruptionException
import java.io.File

/**
 * Keeps preferences in a JSON file: each key maps to [type, value], type one of
 * b (Boolean), i (Int), l (Long), f (Float), d (Double), s (String), S (Set<String>).
 */
class Storage(val adapter: () -> File) {
    val file: File by lazy { adapter() }

    fun read(): Editor {
        val prefs = Editor(true)
        // A missing file is not corruption: it reads as an empty snapshot.
        if (!file.exists()) return prefs
        try {
            val json = JSONObject(file.readText())
            for (key in json.keys()) {
                val entry = json.getJSONArray(key)
                // The value is read as text and then parsed by its type letter, so a JSON number
                // and a JSON string both work; for example ["l", "42"] gives 42L.
                val text = entry.get(1).toString()
                prefs.map[key] = when (entry.getString(0)) {
                    "b" -> text.toBooleanStrict()
                    "i" -> text.toInt()
                    "l" -> text.toLong()
                    "f" -> text.toFloat()
                    "d" -> text.toDouble()
                    "s" -> text
                    "S" -> entry.getJSONArray(1).let { a -> (0 until a.length()).mapTo(LinkedHashSet()) { a.getString(it) } }
                    else -> throw StoreCorruptionException("Unknown preference type in ${file.name}: $key")
                }
            }
        } catch (e: JSONException) {
            throw StoreCorruptionException("Unable to parse preferences in ${file.name}", e)
        } catch (e: IllegalArgumentException) {
            throw StoreCorruptionException("Bad preference value in ${file.name}", e)
        }
        return prefs
    }

    /** Writes a temporary file and renames it over the store file. */
    fun write(prefs: Editor) {
        val json = JSONObject()
        for ((key, value) in prefs.map) {
            val type = when (value) {
                is Boolean -> "b"
                is Int -> "i"
                is Long -> "l"
                is Float -> "f"
                is Double -> "d"
                is String -> "s"
                is Set<*> -> "S"
                else -> throw IllegalArgumentException("Unsupported preference type: ${value.javaClass.name}")
            }
            // Scalars are stored in their string form and sets as a JSON array; for example 5L
            // becomes ["l","5"].
            json.put(key, JSONArray().put(type).put(if (value is Set<*>) JSONArray(value) else value.toString()))
        }
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.toString())
        if (!tmp.renameTo(file)) throw java.io.IOException("Unable to rename $tmp to $file")
    }
}
