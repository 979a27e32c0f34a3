/*
 * Binds a fixed list of leaderboard users to item_leaderboard rows. Each row is numbered by its
 * position offset from startRank, and the signed-in user's row gets a different colour. The list,
 * the rank offset and the highlighted id are set at construction, and nothing here changes them.
 */
package com.galvitec.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galvitec.app.R
import com.galvitec.app.models.LeaderboardUser

/**
 * Ranks the users below the podium: the first row shows startRank, and the row of currentUserId
 * is highlighted.
 */
class LeaderboardAdapter(
    private val context: Context,
    private val users: List<LeaderboardUser>,
    private val currentUserId: Int,
    private val startRank: Int
) : RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val card: View = itemView.findViewById(R.id.leaderboardItemCard)
        private val tvRank: TextView = itemView.findViewById(R.id.tvRank)
        private val tvAvatar: TextView = itemView.findViewById(R.id.tvAvatar)
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)

        fun bind(user: LeaderboardUser, rank: Int) {
            // The rank comes from onBindViewHolder: with startRank 4, the row at position 2 shows
            // "#6".
            tvRank.text = "#$rank"
            // First letter of the first name, upper-cased; an empty first name gives an empty
            // avatar.
            tvAvatar.text = user.first_name.take(1).uppercase()
            // Trimming drops the joining space when either part of the name is empty.
            tvName.text = "${user.first_name} ${user.last_name}".trim()
            tvPoints.text = "${user.total_points} CP"
            // Both branches set a colour, so a recycled holder never keeps the highlight from an
            // earlier user.
            val background = if (user.id == currentUserId) R.color.highlight_bg else R.color.card_bg
            card.setBackgroundColor(ContextCompat.getColor(context, background))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_leaderboard, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(users[position], startRank + position)
    }

    override fun getItemCount() = users.size
}
