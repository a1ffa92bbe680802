/*
 * Exercises both history lists against the server's paged data. A row is the texts of one laid-out
 * child, and the first text is the date, shown only on a day's first row. The last adapter item is
 * the footer, so a page of ten rows gives 11 items. Refreshes go through SwipeRefreshLayout's
 * listener. Dates are chosen through TimeChoosePickerView's static picker and tabs, and a range is
 * checked before the list reloads from page one.
 */
package com.dravevel.resource.investigation.verification.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dravevel.resource.investigation.verification.R
import com.dravevel.resource.investigation.verification.StandIn
import com.dravevel.resource.investigation.verification.net.RobustRepository
import com.dravevel.resource.investigation.verification.view.TimeChoosePickerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/**
 * The h2000dp qualifier makes the screen tall enough that a whole page of rows is laid out and
 * visible to rows().
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HistoryTest {
    private fun verifyHistory(): RecyclerView {
        // Logging in through the home screen first stores the user's venue and name.
        StandIn.home()
        val intent = Intent(RuntimeEnvironment.getApplication(), VerifyHistoryActivity::class.java).putExtra("verify", "verify")
        val history = Robolectric.buildActivity(VerifyHistoryActivity::class.java, intent).setup().get()
        return loaded(history.findViewById(R.id.recyclerViewList))
    }

    /** Waits for the list to load and lays it out. */
    private fun loaded(list: RecyclerView): RecyclerView {
        // More than one item means rows arrived, not just the single no-data or footer item. The
        // short idle then lets the RecyclerView lay them out.
        StandIn.waitFor("the list") { list.adapter!!.itemCount > 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return list
    }

    /** The texts of each row on screen. */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { row ->
        val group = list.getChildAt(row) as ViewGroup
        (0 until group.childCount).mapNotNull { (group.getChildAt(it) as? TextView)?.text?.toString() }
    }

    /** The first text of each row on screen: the date, blank where it repeats the row above. */
    private fun dates(list: RecyclerView) = rows(list).map { it.first() }

    @Test
    fun theRoomHistoryShowsNewestFirstEachDayOnceAndLoadsMoreToTheEnd() {
        StandIn.server // before the repository reads its address
        // Three bookings are written off directly through the service. They become the newest
        // records, so the top three rows share one date, printed only on the first. blockingFirst
        // waits for each answer in turn.
        for (id in 122..124) RobustRepository.service.writeOff("app_end_point_1", 1, id, "张三").blockingFirst()
        val list = verifyHistory()
        // That is 11 items: ten rows of the first page plus the footer.
        assertEquals(11, list.adapter!!.itemCount)
        assertEquals(listOf("2026-12-28", "", ""), dates(list).take(3))

        // reaching the footer loads the next page of the same range, which is the last: the footer then says so
        list.scrollToPosition(10)
        StandIn.waitFor("the next page") { list.adapter!!.itemCount > 11 }
        // The last position is the footer again. Once it shows mLoadingEnd, the short second page
        // has ended loading.
        val end = list.adapter!!.itemCount - 1
        list.scrollToPosition(end)
        StandIn.waitFor("the end of the list") {
            list.findViewHolderForAdapterPosition(end)?.itemView?.findViewById<View>(R.id.mLoadingEnd)?.visibility == View.VISIBLE
        }
        // dropLast removes the footer, so this is the date of the oldest row loaded.
        assertEquals("2026-11-10", dates(list).dropLast(1).last())

        // With the server stopped, the pull must still end the spinner and show the network error
        // toast.
        StandIn.offline { refresh(list) }
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast())
    }

    /** Pulls the list down, as a user does, and waits until it stops refreshing. */
    private fun refresh(list: RecyclerView) {
        val layout = (list.context as Activity).findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        layout.isRefreshing = true
        // Setting isRefreshing alone never calls the listener. The listener is therefore read from
        // the private mListener field by reflection and called by hand, as a pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // This wait ends only when the screen clears isRefreshing after its request finishes or
        // fails.
        StandIn.waitFor("the refresh") { !layout.isRefreshing }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun theSignInHistoryShowsTheVenuesSignIns() {
        StandIn.home()
        val intent = Intent(RuntimeEnvironment.getApplication(), SignInHistoryActivity::class.java).putExtra("signIn", "signIn")
        val history = Robolectric.buildActivity(SignInHistoryActivity::class.java, intent).setup().get()
        val list = loaded(history.findViewById(R.id.recyclerViewList))
        // The five texts are the row's fields in display order. The same row must still be there
        // after a refresh.
        assertTrue(rows(list).contains(listOf("2026-12-01", "书法入门", "王五", "18:55:00", "张三")))
        refresh(list)
        assertTrue(rows(list).contains(listOf("2026-12-01", "书法入门", "王五", "18:55:00", "张三")))

        StandIn.offline { refresh(list) }
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast())
    }

    private fun pick(year: Int, month: Int, day: Int, tab: View) {
        // Calendar months are zero-based, hence month - 1. The picker's date is set first, then
        // the tab is clicked.
        TimeChoosePickerView.pvTime.setDate(Calendar.getInstance().apply { set(year, month - 1, day) })
        tab.performClick()
    }

    @Test
    fun aChosenDateRangeReloadsTheHistoryFromPageOne() {
        val list = verifyHistory()
        (list.context as VerifyHistoryActivity).findViewById<View>(R.id.iv_calendar).performClick()
        // The start tab records the start date, and tvSure takes the end date and applies the
        // range.
        pick(2026, 11, 10, TimeChoosePickerView.tvStartDate)
        pick(2026, 11, 12, TimeChoosePickerView.tvSure)
        // A three-day range gives 4 items: three rows, newest first, plus one more item.
        StandIn.waitFor("the range") { list.adapter!!.itemCount == 4 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("2026-11-12", "2026-11-11", "2026-11-10"), dates(list).take(3))

        (list.context as VerifyHistoryActivity).findViewById<View>(R.id.iv_calendar).performClick()
        pick(2026, 10, 1, TimeChoosePickerView.tvStartDate)
        pick(2026, 10, 2, TimeChoosePickerView.tvSure)
        // An empty range leaves a single item, the no-data row, which is a bare TextView.
        StandIn.waitFor("the empty range") { list.adapter!!.itemCount == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("暂无数据", (list.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun aRangeIsRefusedWhenItEndsBeforeItStartsOrSpansOver90Days() {
        val list = verifyHistory()
        (list.context as VerifyHistoryActivity).findViewById<View>(R.id.iv_calendar).performClick()
        // A start more than 90 days before the end is refused with a toast.
        pick(2026, 8, 1, TimeChoosePickerView.tvStartDate)
        pick(2026, 11, 12, TimeChoosePickerView.tvSure)
        assertEquals("请选择开始时间与结束时间不相差90天的时间", ShadowToast.getTextOfLatestToast())
        // An end before the start is refused with a different toast, while the start picked above
        // stays in place.
        pick(2026, 7, 1, TimeChoosePickerView.tvSure)
        assertEquals("请选择不小于开始时间的结束时间", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Neither refusal reloads the list, so it keeps its 11 items.
        assertEquals(11, list.adapter!!.itemCount)
    }
}
