/*
 * Gates a station-management screen behind a username and password check, then lists managed
 * stations ten per page and lets the user add, edit, enable or disable, delete or reset them.
 * onCreate wires the views and listeners and always ends in the login state. A successful tryLogin
 * swaps to the admin container, which loads records from StreamRepository. Each change is written
 * to the repository first, and then refreshStationList reloads the full list and redraws the page.
 * stationRecords and currentStationPage are the state shared by the pager buttons, the dialogs and
 * renderStationPage.
 */
package com.example.icecastplayer

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.UUID

class AdminActivity : AppCompatActivity() {
    private lateinit var repository: StreamRepository
    private lateinit var loginContainer: View
    private lateinit var adminContainer: View
    private lateinit var usernameInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var adminStationList: RecyclerView
    private lateinit var emptyStationsText: TextView
    private lateinit var adminPaginationText: TextView
    private lateinit var adminPreviousPageButton: MaterialButton
    private lateinit var adminNextPageButton: MaterialButton
    private lateinit var loginButton: MaterialButton
    private lateinit var closeLoginButton: MaterialButton
    private lateinit var logoutButton: MaterialButton
    private lateinit var addStationButton: MaterialButton
    private lateinit var resetStationsButton: MaterialButton
    private lateinit var stationAdapter: AdminStationAdapter
    /**
     * Full list from the last repository load. Pages are slices of it, and it only changes when
     * refreshStationList runs.
     */
    private var stationRecords: List<ManagedStation> = emptyList()
    /**
     * Zero-based page index. It can briefly point past the last page after a delete, because
     * renderStationPage clamps it rather than the callers.
     */
    private var currentStationPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_admin)

        repository = StreamRepository(this)
        loginContainer = findViewById(R.id.loginContainer)
        adminContainer = findViewById(R.id.adminContainer)
        usernameInput = findViewById(R.id.usernameInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        closeLoginButton = findViewById(R.id.closeLoginButton)
        logoutButton = findViewById(R.id.logoutButton)
        addStationButton = findViewById(R.id.addStationButton)
        resetStationsButton = findViewById(R.id.resetStationsButton)
        adminStationList = findViewById(R.id.adminStationList)
        emptyStationsText = findViewById(R.id.emptyStationsText)
        adminPaginationText = findViewById(R.id.adminPaginationText)
        adminPreviousPageButton = findViewById(R.id.adminPreviousPageButton)
        adminNextPageButton = findViewById(R.id.adminNextPageButton)

        // The adapter only reports user actions. Each callback writes through the repository and
        // reloads, so the adapter's list is always replaced by a fresh page slice.
        stationAdapter = AdminStationAdapter(
            onEdit = { station -> showStationEditor(station) },
            onDelete = { station -> confirmDelete(station) },
            onStatusChanged = { station, enabled -> updateStationStatus(station, enabled) },
        )

        adminStationList.layoutManager = LinearLayoutManager(this)
        adminStationList.adapter = stationAdapter
        adminStationList.isNestedScrollingEnabled = false

        loginButton.setOnClickListener { tryLogin() }
        closeLoginButton.setOnClickListener { finish() }
        logoutButton.setOnClickListener { showLogin() }
        addStationButton.setOnClickListener { showStationEditor(null) }
        resetStationsButton.setOnClickListener { confirmResetStations() }
        // The bounds check here repeats the enabled state set in renderStationPage, so a stray
        // click cannot move the page out of range.
        adminPreviousPageButton.setOnClickListener {
            if (currentStationPage > 0) {
                currentStationPage -= 1
                renderStationPage()
            }
        }
        adminNextPageButton.setOnClickListener {
            // The page count is worked out from stationRecords at click time, so it matches the
            // last loaded list.
            val pageCount = getPageCount(stationRecords.size)
            if (currentStationPage < pageCount - 1) {
                currentStationPage += 1
                renderStationPage()
            }
        }

        // Always starts at login, and savedInstanceState is not read, so a recreated activity asks
        // for the password again.
        showLogin()
    }

    private fun tryLogin() {
        // Missing text becomes an empty string, and surrounding spaces are ignored in both fields
        // before comparing.
        val username = usernameInput.text?.toString()?.trim().orEmpty()
        val password = passwordInput.text?.toString()?.trim().orEmpty()
        if (username == DEFAULT_ADMIN_USERNAME && password == DEFAULT_ADMIN_PASSWORD) {
            // The password is cleared whether or not the login succeeds, so it never stays in the
            // field.
            passwordInput.text?.clear()
            showAdmin()
        } else {
            passwordInput.text?.clear()
            Toast.makeText(this, getString(R.string.admin_login_failed), Toast.LENGTH_LONG).show()
        }
    }

    private fun showLogin() {
        loginContainer.isVisible = true
        adminContainer.isVisible = false
        // Prefills the username, so logging out and back in only needs the password. The station
        // list stays in memory while hidden.
        usernameInput.setText(DEFAULT_ADMIN_USERNAME)
        passwordInput.text?.clear()
    }

    private fun showAdmin() {
        loginContainer.isVisible = false
        adminContainer.isVisible = true
        refreshStationList()
    }

    /**
     * The default keeps the user on the same page after an edit, toggle or delete. Passing false
     * jumps to the first page, which is used after a reset and after adding a new station.
     */
    private fun refreshStationList(keepCurrentPage: Boolean = true) {
        stationRecords = repository.loadStationRecords()
        if (!keepCurrentPage) {
            currentStationPage = 0
        }
        renderStationPage()
    }

    private fun renderStationPage() {
        val totalItems = stationRecords.size
        val pageCount = getPageCount(totalItems)
        // Keeps the page in range after the list shrinks. For example, with 21 records on page 2,
        // deleting one leaves 20 records and 2 pages, so the page becomes 1. With no records,
        // pageCount is 1 and the page is forced to 0.
        currentStationPage = currentStationPage.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        val startIndex = currentStationPage * PAGE_SIZE
        // After clamping, startIndex can only reach totalItems when the list is empty.
        val pageStations = if (startIndex < totalItems) {
            stationRecords.drop(startIndex).take(PAGE_SIZE)
        } else {
            emptyList()
        }

        stationAdapter.submitList(pageStations)
        emptyStationsText.isVisible = totalItems == 0
        adminPaginationText.text = if (totalItems == 0) {
            getString(R.string.pagination_empty)
        } else {
            // The page is shown one-based, next to the total pages and records, for example page 2
            // of 3 with 25 items.
            getString(
                R.string.pagination_status,
                currentStationPage + 1,
                pageCount,
                totalItems,
            )
        }
        // Both pager buttons are disabled on an empty list, even though the page count reports 1.
        adminPreviousPageButton.isEnabled = totalItems > 0 && currentStationPage > 0
        adminNextPageButton.isEnabled = totalItems > 0 && currentStationPage < pageCount - 1
    }

    /**
     * Returns 1 for an empty list so the clamp in renderStationPage always has a valid range.
     */
    private fun getPageCount(totalItems: Int): Int {
        if (totalItems <= 0) {
            return 1
        }
        // Ceiling division: 10 items give 1 page, 11 give 2, and 25 give 3.
        return ((totalItems - 1) / PAGE_SIZE) + 1
    }

    private fun updateStationStatus(station: ManagedStation, enabled: Boolean) {
        // The copy keeps the station's id and changes only the enabled flag.
        repository.upsertStation(station.copy(enabled = enabled))
        refreshStationList()
        Toast.makeText(
            this,
            getString(if (enabled) R.string.station_enabled else R.string.station_disabled),
            Toast.LENGTH_SHORT,
        ).show()
    }

    private fun showStationEditor(existingStation: ManagedStation?) {
        // Converts 20dp to pixels. At density 2.0 that is 40px on the sides and 20px on top.
        val horizontalPadding = (20 * resources.displayMetrics.density).toInt()
        val dialogContent = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                horizontalPadding,
                horizontalPadding / 2,
                horizontalPadding,
                0,
            )
        }

        val nameLayout = TextInputLayout(this).apply {
            hint = getString(R.string.station_name_hint)
        }
        // Built from the layout's context so the field picks up the TextInputLayout's theming.
        val nameInput = TextInputEditText(nameLayout.context).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setText(existingStation?.label.orEmpty())
        }
        nameLayout.addView(nameInput)

        val urlLayout = TextInputLayout(this).apply {
            hint = getString(R.string.station_url_hint)
            helperText = getString(R.string.station_url_helper)
        }
        val urlInput = TextInputEditText(urlLayout.context).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(existingStation?.url.orEmpty())
        }
        urlLayout.addView(urlInput)

        val playlistSwitch = MaterialSwitch(this).apply {
            text = getString(R.string.station_type_m3u)
            // The switch is on only when the type is exactly "m3u". Other types, and a new
            // station, show it off.
            isChecked = existingStation?.type == "m3u"
            setPadding(0, horizontalPadding / 2, 0, 0)
        }

        val enabledSwitch = MaterialSwitch(this).apply {
            text = getString(R.string.station_enabled_switch)
            // New stations default to enabled.
            isChecked = existingStation?.enabled ?: true
            setPadding(0, horizontalPadding / 2, 0, 0)
        }

        dialogContent.addView(nameLayout)
        dialogContent.addView(urlLayout)
        dialogContent.addView(playlistSwitch)
        dialogContent.addView(enabledSwitch)

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(if (existingStation == null) R.string.add_station else R.string.edit_station)
            .setView(dialogContent)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, null)
            .create()

        // Replace the default positive handler so the dialog stays open on validation errors
        dialog.setOnShowListener {
            // getButton only returns the button once the dialog is shown, which is why the handler
            // is installed in the show listener.
            val saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            saveButton.setOnClickListener {
                // Clears errors left from the previous attempt, so only the current failures are
                // shown.
                nameLayout.error = null
                urlLayout.error = null
                val trimmedName = nameInput.text?.toString()?.trim().orEmpty()
                val trimmedUrl = urlInput.text?.toString()?.trim().orEmpty()

                // Both fields are checked before returning, so the name and URL errors can appear
                // together.
                var hasError = false
                if (trimmedName.isBlank()) {
                    nameLayout.error = getString(R.string.station_name_required)
                    hasError = true
                }
                if (!isValidStreamUrl(trimmedUrl)) {
                    urlLayout.error = getString(R.string.station_url_required)
                    hasError = true
                }
                if (hasError) {
                    return@setOnClickListener
                }

                // An edit keeps its id so it is stored over the same record. A new station gets a
                // random UUID. The type is saved as either "m3u" or "stream".
                val updatedStation = ManagedStation(
                    id = existingStation?.id ?: UUID.randomUUID().toString(),
                    label = trimmedName,
                    type = if (playlistSwitch.isChecked) "m3u" else "stream",
                    url = trimmedUrl,
                    enabled = enabledSwitch.isChecked,
                )

                repository.upsertStation(updatedStation)
                // A new station sends the list back to page 0, while an edit stays on the current
                // page.
                refreshStationList(keepCurrentPage = existingStation != null)
                Toast.makeText(this, getString(R.string.station_saved), Toast.LENGTH_SHORT).show()
                // The dialog has to be dismissed here because the replaced click handler no longer
                // closes it.
                dialog.dismiss()
            }
        }

        dialog.show()
    }

    private fun confirmDelete(station: ManagedStation) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_station_title)
            .setMessage(getString(R.string.delete_station_message, station.label))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                repository.deleteStation(station.id)
                // Keeps the current page. If the delete empties the last page, renderStationPage
                // clamps back to the previous one.
                refreshStationList()
                Toast.makeText(this, getString(R.string.station_deleted), Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    private fun confirmResetStations() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.reset_stations_title)
            .setMessage(R.string.reset_stations_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.reset) { _, _ ->
                repository.resetStationRecordsToDefaults()
                // After a reset the old page index has no meaning, so the list restarts at the
                // first page.
                refreshStationList(keepCurrentPage = false)
                Toast.makeText(this, getString(R.string.stations_reset), Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    private fun isValidStreamUrl(url: String): Boolean {
        return url.startsWith("http://", ignoreCase = true) ||
            url.startsWith("https://", ignoreCase = true)
    }

    companion object {
        /**
         * showLogin prefills this value, and tryLogin compares the trimmed input against it
         * exactly.
         */
        private const val DEFAULT_ADMIN_USERNAME = "admin"
        private const val DEFAULT_ADMIN_PASSWORD = "<ADMIN_PASSWORD>"
        /**
         * Shared by getPageCount and the slice in renderStationPage. Changing it changes both the
         * page count and the page contents.
         */
        private const val PAGE_SIZE = 10
    }
}
