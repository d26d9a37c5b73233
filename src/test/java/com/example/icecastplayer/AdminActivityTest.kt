/*
 * Robolectric tests drive AdminActivity through login, logout, paging, adding, editing, toggling,
 * deleting and resetting. They check both the visible views and what StreamRepository has stored.
 * Each tap idles the main looper so that work posted by click handlers finishes before the
 * assertions run. Seeding happens before the activity starts and fills the records to eleven,
 * which gives a first page of ten and a second page of one. rows() forces a measure and layout of
 * the RecyclerView so that its child views exist.
 */
package com.example.icecastplayer

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {
    /**
     * A new instance is built on each access, but every instance reads and writes the same
     * application preferences, so records written by a test are the ones the activity loads.
     */
    private val repository get() = StreamRepository(RuntimeEnvironment.getApplication())

    private fun start(): AdminActivity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()

    private fun View.tap() {
        // Idling the main looper runs anything the click posted, such as dialogs, toasts or list
        // updates.
        performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The default argument is the password that rightLoginOpensPanel treats as correct.
     */
    private fun AdminActivity.login(password: String = "<ADMIN_PASSWORD>") {
        findViewById<TextInputEditText>(R.id.passwordInput).setText(password)
        find(R.id.loginButton).tap()
    }

    /** Adds stations up to [total], so that the list has two pages, and returns the records. */
    private fun seed(total: Int): List<ManagedStation> {
        // Counting starts from the current size: with the three defaults and total 11, this adds
        // seed-3 to seed-10. Each new id goes first, so the result is seed-10 through seed-3,
        // followed by the defaults.
        for (n in repository.loadStationRecords().size until total) {
            repository.upsertStation(ManagedStation("seed-$n", "Seed $n", "stream", "https://example.com/$n", true))
        }
        return repository.loadStationRecords()
    }

    /** Starts the activity, logs in and, with [secondPage], goes to page 2. */
    private fun panel(secondPage: Boolean = false): AdminActivity {
        return start().apply {
            login()
            if (secondPage) find(R.id.adminNextPageButton).tap()
        }
    }

    private fun AdminActivity.find(id: Int): View = findViewById(id)

    private fun AdminActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.adminStationList)
        // Exact width, and a raw 0 height spec (UNSPECIFIED mode), so the list measures to its
        // full content and lays out every row of the current page.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun AdminActivity.text(id: Int) = find(id).text(id)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Views are returned in tree order, and the destructuring in the tests relies on that order:
     * name before URL, playlist switch before enabled switch.
     */
    private inline fun <reified T> dialogViews() = dialog().window!!.decorView.allViews.filterIsInstance<T>().toList()

    private fun confirm() = dialog().getButton(DialogInterface.BUTTON_POSITIVE).tap()

    private fun AdminActivity.assertPage(page: Int, pages: Int, total: Int, previous: Boolean, next: Boolean) {
        // Compares the label against the same formatted string resource, so the tests do not
        // depend on its wording.
        assertEquals(getString(R.string.pagination_status, page, pages, total), text(R.id.adminPaginationText))
        assertEquals(previous, find(R.id.adminPreviousPageButton).isEnabled)
        assertEquals(next, find(R.id.adminNextPageButton).isEnabled)
    }

    private fun assertToast(activity: AdminActivity, id: Int) =
        assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast())

    @Test
    fun rightLoginOpensPanel() {
        val activity = start()
        // Before login, the username is prefilled, the password is empty and the admin panel is
        // hidden.
        assertEquals("admin", activity.text(R.id.usernameInput))
        assertEquals("", activity.text(R.id.passwordInput))
        assertFalse(activity.find(R.id.adminContainer).isShown)
        activity.login()
        assertTrue(activity.find(R.id.adminContainer).isShown)
        assertFalse(activity.find(R.id.loginContainer).isShown)
    }

    @Test
    fun wrongLoginShowsToastClearsPasswordAndStays() {
        val activity = start()
        activity.login("wrong")
        assertToast(activity, R.string.admin_login_failed)
        assertEquals("", activity.text(R.id.passwordInput))
        assertFalse(activity.find(R.id.adminContainer).isShown)
    }

    @Test
    fun closeFinishes() {
        val activity = start()
        activity.find(R.id.closeLoginButton).tap()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logoutShowsFormAgain() {
        val activity = panel()
        activity.findViewById<TextInputEditText>(R.id.usernameInput).setText("someone")
        activity.findViewById<TextInputEditText>(R.id.passwordInput).setText("typed")
        activity.find(R.id.logoutButton).tap()
        assertTrue(activity.find(R.id.loginContainer).isShown)
        assertEquals("admin", activity.text(R.id.usernameInput))
        assertEquals("", activity.text(R.id.passwordInput))
    }

    @Test
    fun browsePagesOfTen() {
        // Eleven records make two pages of ten: page one holds ten rows and page two holds one.
        seed(11)
        val activity = panel()
        activity.assertPage(1, 2, 11, previous = false, next = true)
        assertEquals(10, activity.rows().size)
        assertFalse(activity.find(R.id.emptyStationsText).isShown)
        activity.find(R.id.adminNextPageButton).tap()
        activity.assertPage(2, 2, 11, previous = true, next = false)
        assertEquals(1, activity.rows().size)
    }

    @Test
    fun emptyListShowsEmptyTextAndDisablesPaging() {
        // The first delete writes the defaults minus one, and the last leaves an empty stored
        // array, so loads return nothing rather than the defaults.
        repository.loadStationRecords().forEach { repository.deleteStation(it.id) }
        val activity = panel()
        assertTrue(activity.find(R.id.emptyStationsText).isShown)
        assertEquals(activity.getString(R.string.pagination_empty), activity.text(R.id.adminPaginationText))
        assertFalse(activity.find(R.id.adminPreviousPageButton).isEnabled)
        assertFalse(activity.find(R.id.adminNextPageButton).isEnabled)
    }

    @Test
    fun addRejectsBadFieldsThenSavesFirstOnPageOneAndPersists() {
        seed(11)
        val activity = panel(secondPage = true)
        activity.find(R.id.addStationButton).tap()
        val (name, url) = dialogViews<TextInputEditText>()
        // The name field is left empty and the URL has a non-http scheme, so both input layouts
        // should show an error and the dialog should stay open.
        url.setText("ftp://radio.example.com")
        confirm()
        assertTrue(dialog().isShowing)
        assertTrue(dialogViews<TextInputLayout>().all { it.error != null })

        // The surrounding spaces are expected to be trimmed from the saved label, while the
        // upper-case scheme is kept as typed.
        name.setText("  New Radio ")
        url.setText("HTTPS://new.example.com/live")
        confirm()
        assertFalse(dialog().isShowing)
        assertToast(activity, R.string.station_saved)
        // Saving from page two returns the panel to page one, now with 12 records over two pages.
        activity.assertPage(1, 2, 12, previous = false, next = true)
        val saved = repository.loadStationRecords()
        // The id is generated by the activity, so it is taken from the saved record; the new
        // record must sit first and appear exactly once.
        assertEquals(ManagedStation(saved[0].id, "New Radio", "stream", "HTTPS://new.example.com/live", true), saved[0])
        assertEquals(1, saved.count { it.id == saved[0].id })
        // A freshly started panel shows the new station first, which proves it came from storage.
        assertEquals("New Radio", panel().rows().first().text(R.id.stationNameText))
    }

    @Test
    fun editKeepsIdPlaceAndPage() {
        val before = seed(11)
        val activity = panel(secondPage = true)
        // The only row on page two is before[10], the last default, whose type is stream and which
        // is enabled.
        activity.rows().single().findViewById<View>(R.id.editStationButton).tap()
        val (name, url) = dialogViews<TextInputEditText>()
        val (playlist, enabled) = dialogViews<MaterialSwitch>()
        assertEquals(listOf(before[10].label, before[10].url), listOf(name.text.toString(), url.text.toString()))
        assertEquals(listOf(false, true), listOf(playlist.isChecked, enabled.isChecked))

        name.setText("Renamed")
        playlist.isChecked = true
        confirm()
        activity.assertPage(2, 2, 11, previous = true, next = false)
        // The edit replaces the record in place, so the order and the other ten records stay
        // unchanged.
        assertEquals(before.take(10) + before[10].copy(label = "Renamed", type = "m3u"), repository.loadStationRecords())
        assertEquals("Renamed", activity.rows().single().text(R.id.stationNameText))
    }

    @Test
    fun switchChangesOnlyEnabledAndStatusFollows() {
        val before = repository.loadStationRecords()
        val activity = panel()
        val row = activity.rows().first()
        assertEquals(activity.getString(R.string.station_status_online), row.text(R.id.stationStatusText))
        row.findViewById<View>(R.id.stationStatusSwitch).tap()
        assertToast(activity, R.string.station_disabled)
        // Only the enabled flag of the first record changes; every other record is unchanged.
        assertEquals(listOf(before[0].copy(enabled = false)) + before.drop(1), repository.loadStationRecords())
        assertEquals(activity.getString(R.string.station_status_disabled), activity.rows().first().text(R.id.stationStatusText))
    }

    @Test
    fun deleteAfterConfirmingKeepsThePageInRange() {
        val before = seed(11)
        val activity = panel(secondPage = true)
        activity.rows().single().findViewById<View>(R.id.deleteStationButton).tap()
        // Tapping delete only opens a confirmation, and nothing is removed until it is confirmed.
        assertEquals(before, repository.loadStationRecords())
        confirm()
        assertToast(activity, R.string.station_deleted)
        assertEquals(before.take(10), repository.loadStationRecords())
        // With ten records left, page two no longer exists, so the panel moves back to page one of
        // one.
        activity.assertPage(1, 1, 10, previous = false, next = false)
    }

    @Test
    fun resetAfterConfirmingRestoresDefaultsOnPageOne() {
        // Nothing is stored yet, so this load returns the defaults.
        val defaults = repository.loadStationRecords()
        repository.deleteStation(defaults[0].id)
        // After one default is deleted, seeding to 11 adds nine records: seed-2 to seed-10.
        seed(11)
        val activity = panel(secondPage = true)
        activity.find(R.id.resetStationsButton).tap()
        // The record count is still eleven while the reset confirmation is open.
        assertEquals(11, repository.loadStationRecords().size)
        confirm()
        assertToast(activity, R.string.stations_reset)
        assertEquals(defaults, repository.loadStationRecords())
        activity.assertPage(1, 1, defaults.size, previous = false, next = false)
    }
}
