package com.example.icecastplayer

/** One station record as the admin screen edits it. `type` is "stream" or "m3u". */
data class ManagedStation(
    val id: String,
    val label: String,
    val type: String,
    val url: String,
    val enabled: Boolean,
)
