/*
 * Stores the station records as one JSON array string under a single SharedPreferences key, and
 * returns a fixed default list whenever that key is absent. Each change reads the whole list,
 * edits it in memory and writes the whole list back. Because of this, upsert and delete start from
 * the defaults when nothing is stored yet, and from then on they store the defaults as records. A
 * reset removes the key instead of writing the defaults, so the next load falls back to the
 * default list again.
 */
package com.example.icecastplayer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the station records on the device, as a JSON list in SharedPreferences. Until a record is
 * saved, and after a reset, the records are the default list.
 */
class StreamRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Parses each array element into a record; an element missing a key, or holding a value of the
     * wrong type, makes org.json throw rather than being skipped.
     */
    fun loadStationRecords(): List<ManagedStation> {
        // With no stored string, the shared default list itself is returned, so an empty stored
        // array is not the same as nothing stored.
        val stored = preferences.getString(KEY_STATIONS, null) ?: return DEFAULT_STATIONS
        val array = JSONArray(stored)
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            ManagedStation(
                id = item.getString("id"),
                label = item.getString("label"),
                type = item.getString("type"),
                url = item.getString("url"),
                enabled = item.getBoolean("enabled"),
            )
        }
    }

    /** Replaces the record with the same id where it stands; a new id goes first. */
    fun upsertStation(station: ManagedStation) {
        val records = loadStationRecords().toMutableList()
        // With stored records [a, b] and a station whose id is b, index is 1 and b is replaced at
        // that position; an unknown id gives -1, so the station is inserted at index 0.
        val index = records.indexOfFirst { it.id == station.id }
        if (index >= 0) {
            records[index] = station
        } else {
            records.add(0, station)
        }
        saveStationRecords(records)
    }

    fun deleteStation(id: String) {
        // The list is written even when no record has the id, which turns the defaults into stored
        // records.
        saveStationRecords(loadStationRecords().filter { it.id != id })
    }

    fun resetStationRecordsToDefaults() {
        // apply() updates the in-memory preferences at once and writes to disk later, so a load
        // straight after a reset already sees the defaults.
        preferences.edit().remove(KEY_STATIONS).apply()
    }

    private fun saveStationRecords(records: List<ManagedStation>) {
        val array = JSONArray()
        records.forEach { station ->
            array.put(
                JSONObject()
                    .put("id", station.id)
                    .put("label", station.label)
                    .put("type", station.type)
                    .put("url", station.url)
                    .put("enabled", station.enabled),
            )
        }
        preferences.edit().putString(KEY_STATIONS, array.toString()).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "stream_repository"
        private const val KEY_STATIONS = "station_records"
        private val DEFAULT_STATIONS = listOf(
            ManagedStation("default-1", "Example Stream", "stream", "https://radio.example.com/live.mp3", true),
            ManagedStation("default-2", "Example Playlist", "m3u", "https://radio.example.com/live.m3u", true),
            ManagedStation("default-3", "Example Jazz", "stream", "http://jazz.example.com:8000/stream", true),
        )
    }
}
