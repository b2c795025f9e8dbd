/*
 * Shows a list of (check name, detected) pairs as rows. onCreateViewHolder inflates an
 * item_check_result row and ViewHolder caches its two TextViews. onBindViewHolder then fills them
 * from the pair at the bound position.
 */
package com.zenvorix.rootsu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/** One row per root check: its name, and whether it detected root (red) or not (green). */
class CheckResultAdapter(private val items: List<Pair<String, Boolean>>) :
    RecyclerView.Adapter<CheckResultAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkName: TextView = view.findViewById(R.id.checkName)
        val checkResult: TextView = view.findViewById(R.id.checkResult)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_check_result, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val (name, detected) = items[position]
        holder.checkName.text = name
        // The flag sets both text and colour: true gives detected in colorRed, and false gives
        // not_detected in colorGreen.
        holder.checkResult.setText(if (detected) R.string.detected else R.string.not_detected)
        holder.checkResult.setTextColor(
            ContextCompat.getColor(
                holder.itemView.context, if (detected) R.color.colorRed else R.color.colorGreen
            )
        )
    }

    override fun getItemCount(): Int = items.size
}
