/*
 * Shows ManagedStation entries as RecyclerView rows, each with name, URL, a status line, an enable
 * switch and edit and delete buttons. The adapter keeps its own list, which submitList replaces
 * whole, and each row is filled through AdminStationViewHolder.bind. User actions are forwarded to
 * the three callbacks passed to the constructor, carrying the station the row shows at that
 * moment.
 */
package com.example.icecastplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

class AdminStationAdapter(
    private val onEdit: (ManagedStation) -> Unit,
    private val onDelete: (ManagedStation) -> Unit,
    private val onStatusChanged: (ManagedStation, Boolean) -> Unit,
) : RecyclerView.Adapter<AdminStationAdapter.AdminStationViewHolder>() {

    /**
     * Adapter-owned copy, so later changes to the caller's list don't show until submitList runs
     * again.
     */
    private val items = mutableListOf<ManagedStation>()

    /**
     * Clears, refills, then redraws every row, because no per-item changes are computed; an empty
     * list leaves no rows.
     */
    fun submitList(newItems: List<ManagedStation>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdminStationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_admin_station, parent, false)
        return AdminStationViewHolder(view)
    }

    /**
     * Indexes items directly, which holds only while getItemCount reports this same list's size.
     */
    override fun onBindViewHolder(holder: AdminStationViewHolder, position: Int) {
        holder.bind(items[position], onEdit, onDelete, onStatusChanged)
    }

    override fun getItemCount(): Int = items.size

    class AdminStationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder and reused when the row is recycled for another
         * station.
         */
        private val stationNameText: TextView = itemView.findViewById(R.id.stationNameText)
        private val stationUrlText: TextView = itemView.findViewById(R.id.stationUrlText)
        private val stationStatusText: TextView = itemView.findViewById(R.id.stationStatusText)
        private val stationStatusSwitch: MaterialSwitch = itemView.findViewById(R.id.stationStatusSwitch)
        private val editStationButton: MaterialButton = itemView.findViewById(R.id.editStationButton)
        private val deleteStationButton: MaterialButton = itemView.findViewById(R.id.deleteStationButton)

        fun bind(
            station: ManagedStation,
            onEdit: (ManagedStation) -> Unit,
            onDelete: (ManagedStation) -> Unit,
            onStatusChanged: (ManagedStation, Boolean) -> Unit,
        ) {
            stationNameText.text = station.label
            stationUrlText.text = station.url
            stationStatusText.text = if (station.enabled) {
                itemView.context.getString(R.string.station_status_online)
            } else {
                itemView.context.getString(R.string.station_status_disabled)
            }
            // Detach the old listener so restoring the bound state doesn't report a change
            stationStatusSwitch.setOnCheckedChangeListener(null)
            // The new listener captures this station and only reports the toggle; station.enabled
            // itself is not changed here.
            stationStatusSwitch.isChecked = station.enabled
            stationStatusSwitch.setOnCheckedChangeListener { _, isChecked ->
                onStatusChanged(station, isChecked)
            }
            // Listeners are replaced on every bind, so a recycled row never reports its previous
            // station.
            editStationButton.setOnClickListener { onEdit(station) }
            deleteStationButton.setOnClickListener { onDelete(station) }
        }
    }
}
