/*
 * Builds a navigation drawer list whose rows either call a click callback with their id or, when
 * they have sub-items, expand and collapse an inline submenu. The expanded state lives in the
 * adapter as a set of item ids. A header tap toggles that set and asks for the row to be rebound.
 * Each bind then rebuilds the arrow, the submenu views and their click callbacks from that state.
 */
package com.galvitec.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galvitec.app.R

class DrawerMenuAdapter(
    private val menuItems: List<DrawerMenuItem>,
    private val onItemClick: (Int) -> Unit,
    private val onSubItemClick: (Int) -> Unit
) : RecyclerView.Adapter<DrawerMenuAdapter.MenuViewHolder>() {

    /**
     * Keyed by item id, so a row's expanded state holds across rebinding and recycling of its view
     * holder.
     */
    private val expandedItems = mutableSetOf<Int>()

    inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val menuItemContainer: LinearLayout = itemView.findViewById(R.id.menuItemContainer)
        private val menuIcon: ImageView = itemView.findViewById(R.id.menuIcon)
        private val menuTitle: TextView = itemView.findViewById(R.id.menuTitle)
        private val menuArrow: ImageView = itemView.findViewById(R.id.menuArrow)
        private val submenuContainer: LinearLayout = itemView.findViewById(R.id.submenuContainer)

        // Submenu rows are inflated again on every bind, so the submenu always matches the item's
        // current subItems and expanded state.
        fun bind(item: DrawerMenuItem, isExpanded: Boolean) {
            menuIcon.setImageResource(item.icon)
            menuTitle.text = item.title

            // Show arrow only if we have subitems
            menuArrow.visibility = if (item.subItems.isNotEmpty()) View.VISIBLE else View.GONE
            menuArrow.setImageResource(if (isExpanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)

            // Clearing first keeps a recycled holder from adding a second copy of its submenu, or
            // keeping sub-items from the item it showed before.
            submenuContainer.removeAllViews()
            if (item.subItems.isNotEmpty()) {
                submenuContainer.visibility = if (isExpanded) View.VISIBLE else View.GONE

                item.subItems.forEach { subItem ->
                    val subView = LayoutInflater.from(itemView.context)
                        .inflate(R.layout.item_drawer_submenu, submenuContainer, false)

                    val subIcon = subView.findViewById<ImageView>(R.id.submenuIcon)
                    val subTitle = subView.findViewById<TextView>(R.id.submenuTitle)
                    val subContainer = subView.findViewById<LinearLayout>(R.id.submenuItemContainer)

                    subIcon.setImageResource(subItem.icon)
                    subTitle.text = subItem.title
                    subContainer.setOnClickListener { onSubItemClick(subItem.id) }

                    submenuContainer.addView(subView)
                }
            } else {
                submenuContainer.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_drawer_menu, parent, false)
        return MenuViewHolder(view)
    }

    override fun getItemCount() = menuItems.size

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item = menuItems[position]
        val isExpanded = expandedItems.contains(item.id)
        holder.bind(item, isExpanded)

        // The listener captures isExpanded and position as they were at bind time;
        // notifyItemChanged rebinds the row, which installs a fresh listener holding the new
        // state.
        holder.menuItemContainer.setOnClickListener {
            if (item.subItems.isNotEmpty()) {
                // Toggle expanded state — arrow updates via notifyItemChanged
                if (isExpanded) {
                    expandedItems.remove(item.id)
                } else {
                    expandedItems.add(item.id)
                }
                // A rebind is what shows the change: bind reads the updated set to pick the arrow
                // icon and the submenu visibility.
                notifyItemChanged(position)
            } else {
                // Items without sub-items act as plain entries and pass their own id, not their
                // position, to the callback.
                onItemClick(item.id)
            }
        }
    }
}
