/*
 * Feeds a RecyclerView an effectively endless list of identical stub items, each inflated from
 * stub_recycler_item and never bound to data.
 */
package com.zalvatra.player.subscription.parallax

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvatra.player.subscription.R

 /** Infinite Adapter with `Integer.MAX_VALUE` elements.
 */
class InfiniteAdapter: RecyclerView.Adapter<InfiniteAdapter.ViewHolder>()
{
    class ViewHolder(v: View): RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.stub_recycler_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int
    {
        // Positions run from 0 to Int.MAX_VALUE - 1.
        return Int.MAX_VALUE
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    }
}
