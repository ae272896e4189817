/*
 * Lists cars with their immobilizer state in a RecyclerView and reports the user's switch toggles.
 * Each row shows the car name, its current state as coloured text and a switch for its future
 * state. A toggle made by pressing the switch is pushed to stateChangesPublisher as a (car id,
 * checked) pair, which callers subscribe to.
 */
package com.talrovan.Intelsys.views.immobilizer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.viewmodels.CarWithImmobilizerItem

import io.reactivex.subjects.PublishSubject

import kotlin.Pair

class ImmobilizerCarsAdapter(
        var rows : List<CarWithImmobilizerItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Item ids come from each row's id, so a car keeps its id wherever it sits in the list.
     */
    override fun getItemId(position: Int) = rows[position].id.toLong()

    /**
     * PublishSubject only delivers to observers subscribed at emission time, so toggles made
     * earlier are not replayed.
     */
    public val stateChangesPublisher = PublishSubject.create<Pair<Int, Boolean>>()

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int) : ImbCarViewHolder {
        return ImbCarViewHolder(
                LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.item_immobilizer_car, parent, false))
    }

    /**
     * The cast holds because onCreateViewHolder returns an ImbCarViewHolder for every viewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ImbCarViewHolder).bind(rows[position])
    }

    override fun getItemCount() = rows.size

    /**
     * Declared inner so bind can reach the adapter's stateChangesPublisher.
     */
    inner class ImbCarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(row: CarWithImmobilizerItem) {
            itemView.findViewById<TextView>(R.id.imb_car_item_name).apply {
                text = row.name
            }
            itemView.findViewById<TextView>(R.id.imb_car_item_current_status).apply {
                text = context.getString(
                        when (row.currentState) {
                            null -> R.string.imb_state_unknown
                            true -> R.string.imb_state_locked
                            else -> R.string.imb_state_unlocked
                        })
                setTextColor(ResourcesCompat.getColor(
                        resources,
                        when (row.currentState) {
                            null -> R.color.darkText
                            true -> R.color.positive
                            else -> R.color.negative
                        }, null))
            }
            // The listener is replaced on every bind, so a recycled switch reports the id of the
            // row it now shows.
            itemView.findViewById<Switch>(R.id.imb_car_item_switch).apply {
                // A null futureState shows an unchecked switch that is INVISIBLE, so it still
                // takes up its layout space.
                isChecked = row.futureState ?: false
                visibility = when (row.futureState) {
                    null -> View.INVISIBLE
                    else -> View.VISIBLE
                }
                // Only user-initiated toggles are published, not programmatic ones
                setOnCheckedChangeListener { btn, isChecked ->
                    if (btn.isPressed) {
                        stateChangesPublisher.onNext(row.id to isChecked)
                    }
                }
            }
        }
    }

}
