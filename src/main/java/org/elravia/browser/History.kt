/*
 * Keeps one profile's browsing history in memory, loaded from a JSON file in app storage when
 * constructed and written back by saveLocal. Page loads go through visit, while merge folds in a
 * JSON array of entries, then re-sorts newest first and trims to 1500. suggest scores entries
 * against a query and returns at most six suggestions, with site roots first. Every method that
 * reads or changes the list synchronizes on the instance.
 */
package org.elravia.browser

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Per-profile browsing history, kept in a local JSON file and capped at 1500 entries,
 * newest first.
 */
class History(private val context: Context, private val profileId: String) {
    /**
     * Only merge sorts and trims. visit puts new entries at index 0 without trimming, so the list
     * can grow past 1500 until the next merge.
     */
    val entries = mutableListOf<Entry>()
    /**
     * Set by visit. It is volatile so that readers outside the lock see the change.
     */
    @Volatile var dirty = false

    data class Entry(val url: String, var title: String, var visits: Int, var last: Long)
    data class Suggestion(val url: String, val label: String, val title: String)

    private fun getFile(): File =
        File(context.filesDir, "history-$profileId.json")

    init {
        try {
            // If the file is missing or cannot be parsed, the list stays empty because every
            // exception is swallowed.
            merge(JSONArray(getFile().readText()))
        } catch (_: Exception) {}
    }

    /** Merge a JSONArray of history entries into the list. */
    @Synchronized
    fun merge(arr: JSONArray?) {
        arr ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val url = o.optString("url")
            // A missing url reads as "" and is skipped here, as is any url that does not start
            // with "http".
            if (!url.startsWith("http")) continue
            val e = entries.firstOrNull { it.url == url }
            if (e == null) {
                entries.add(Entry(url, o.optString("title"), o.optInt("visits", 1),
                    o.optLong("last")))
            } else {
                // Duplicate urls keep the larger count, so 3 and 5 give 5, not 8.
                e.visits = max(e.visits, o.optInt("visits", 1))
                if (o.optLong("last") > e.last) {
                    e.last = o.optLong("last")
                    // The title changes only when the incoming entry is newer and its title is not
                    // empty.
                    if (o.optString("title").isNotEmpty()) e.title = o.optString("title")
                }
            }
        }
        entries.sortByDescending { it.last }
        // After the sort, the oldest entries are at the end.
        while (entries.size > 1500) entries.removeAt(entries.size - 1)
    }

    @Synchronized
    fun visit(url: String?, title: String?) {
        if (url == null || !url.startsWith("http")) return
        val e = entries.firstOrNull { it.url == url }
        if (e == null) {
            entries.add(0, Entry(url, title ?: "", 1, System.currentTimeMillis()))
        } else {
            // A call with a title only updates the title; a call without one counts a visit.
            if (!title.isNullOrEmpty()) e.title = title else e.visits++
            e.last = System.currentTimeMillis()
        }
        dirty = true
    }

    @Synchronized
    @Throws(JSONException::class)
    fun toJson(): JSONArray {
        val a = JSONArray()
        entries.take(1500).forEach {
            a.put(JSONObject().put("url", it.url).put("title", it.title)
                .put("visits", it.visits).put("last", it.last))
        }
        return a
    }

    fun saveLocal() {
        try { getFile().writeText(toJson().toString()) } catch (_: Exception) {}
    }

    private fun host(u: String) = try {
        Uri.parse(u).host.orEmpty().removePrefix("www.")
    } catch (_: Exception) { "" }

    private fun shortUrl(u: String) = u.replace(Regex("^https?://(www\\.)?"), "")

    /** Ranked search over url + title; matching sites first. */
    @Synchronized
    fun suggest(q: String): List<Suggestion> {
        val nq = q.trim().lowercase()
        if (nq.isEmpty()) return emptyList()
        val siteAgg = HashMap<String, Int>()
        val urls = ArrayList<Pair<Entry, Double>>()
        for (e in entries) {
            val h = host(e.url); val s = shortUrl(e.url).lowercase(); val t = e.title.lowercase()
            // For example, the query "git" against host "github.com" scores 1000, and 12 visits
            // add 120, giving 1120. Visits add at most 300 in total.
            val base = when {
                h.startsWith(nq) -> 1000.0
                s.startsWith(nq) -> 800.0
                h.contains(nq) -> 500.0
                s.contains(nq) || t.contains(nq) -> 200.0
                else -> 0.0
            }
            if (base == 0.0) continue
            urls.add(e to base + min(300, e.visits * 10))
            if (h.startsWith(nq)) siteAgg[h] = (siteAgg[h] ?: 0) + e.visits
        }
        val out = ArrayList<Suggestion>()
        val seen = HashSet<String>()
        for ((h, _) in siteAgg.entries.sortedByDescending { it.value }.take(2)) {
            val u = "https://$h/"; seen.add(u); out.add(Suggestion(u, h, ""))
        }
        for ((e, _) in urls.sortedByDescending { it.second }) {
            if (out.size >= 6) break
            if (seen.add(e.url)) out.add(Suggestion(e.url, shortUrl(e.url), e.title))
        }
        return out
    }
}
