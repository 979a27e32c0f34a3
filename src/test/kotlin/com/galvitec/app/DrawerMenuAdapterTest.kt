/*
 * Drawer helpers that the screen tests share, plus a test of the drawer adapter on a bare
 * activity. drawerRow finds a laid-out row of the drawer list, and tapDrawer clicks its container.
 * tapDrawerSub expands an entry only when it is collapsed and then clicks a sub-entry by title.
 * The test checks that expandable entries toggle their sub-list and report sub-entry ids, while
 * plain entries report their own ids.
 */
package com.galvitec.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvitec.app.adapters.DrawerMenuAdapter
import com.galvitec.app.adapters.DrawerMenuItem
import com.galvitec.app.adapters.DrawerSubMenuItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The drawer row at [position] of this screen's drawer list, laid out. */
fun Activity.drawerRow(position: Int): View = view<RecyclerView>(R.id.drawerMenuRecyclerView).row(position)

/** Taps the drawer entry at [position]. */
fun Activity.tapDrawer(position: Int) = drawerRow(position).findViewById<View>(R.id.menuItemContainer).performClick()

/** Expands the drawer entry at [position] if it is collapsed and taps its sub-entry titled [title]. */
fun Activity.tapDrawerSub(position: Int, title: String) {
    // A lambda, so that each use looks up the row as it stands now, since a tap can rebind it.
    val container = { drawerRow(position).findViewById<ViewGroup>(R.id.submenuContainer) }
    // Taps only when collapsed, since tapping an expanded entry collapses it.
    if (container().visibility != View.VISIBLE) tapDrawer(position)
    val subs = container()
    // Throws IllegalStateException if the entry did not expand; single then throws if no
    // sub-entry, or more than one, carries the title.
    check(subs.visibility == View.VISIBLE)
    (0 until subs.childCount).map { subs.getChildAt(it) }
        .single { it.findViewById<TextView>(R.id.submenuTitle).text == title }.performClick()
}

@RunWith(RobolectricTestRunner::class)
class DrawerMenuAdapterTest {

    @Test
    fun entriesWithSubItemsExpandAndCollapseOthersReportTheirIds() {
        // Records callbacks in order, so the test can see which ids fired and that expand and
        // collapse taps fire none.
        val clicks = mutableListOf<String>()
        val screen = launch<Activity>()
        // Hosts only the adapter, under the drawer list id, so the shared helpers can find it.
        screen.setContentView(RecyclerView(screen).apply {
            id = R.id.drawerMenuRecyclerView
            layoutManager = LinearLayoutManager(screen)
            // Home has no sub-entries; Settings has two, whose ids 62 and 61 differ from their
            // positions.
            adapter = DrawerMenuAdapter(
                listOf(
                    DrawerMenuItem(1, "Home", R.drawable.ic_home),
                    DrawerMenuItem(6, "Settings", R.drawable.ic_settings, listOf(
                        DrawerSubMenuItem(62, "Profile", R.drawable.ic_profile),
                        DrawerSubMenuItem(61, "Logout", R.drawable.ic_logout)
                    ))
                ),
                onItemClick = { clicks += "item $it" },
                onSubItemClick = { clicks += "sub $it" }
            )
        })
        val submenu = { screen.drawerRow(1).findViewById<ViewGroup>(R.id.submenuContainer) }
        val arrow = { screen.drawerRow(1).findViewById<View>(R.id.menuArrow) }

        // Only the entry with sub-entries shows an arrow, and its sub-list starts collapsed.
        assertEquals(View.GONE, screen.drawerRow(0).findViewById<View>(R.id.menuArrow).visibility)
        assertEquals(View.VISIBLE, arrow().visibility)
        assertEquals(View.GONE, submenu().visibility)

        // Home reports its id 1; expanding Settings reports nothing, and tapping Logout reports
        // 61.
        screen.tapDrawer(0)
        screen.tapDrawerSub(1, "Logout")
        assertEquals(View.VISIBLE, submenu().visibility)
        assertEquals(2, submenu().childCount)
        assertEquals(listOf("item 1", "sub 61"), clicks)

        // Tapping Settings again collapses it without firing any callback.
        screen.tapDrawer(1)
        assertEquals(View.GONE, submenu().visibility)
        assertEquals(listOf("item 1", "sub 61"), clicks)
    }
}
