/*
 * RecyclerView adapter that shows drive parts and stopping parts in one list, choosing each row's
 * layout from the row's class. updateRows replaces the contents and redraws every row. Taps on
 * rows are published on selectedPart for the host to act on.
 */
package com.talrovan.Intelsys.views.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.viewmodels.DrivePart
import com.talrovan.Intelsys.viewmodels.IRoutePart
import com.talrovan.Intelsys.viewmodels.StoppingPart
import io.reactivex.subjects.PublishSubject
import java.text.SimpleDateFormat

class RoutePartsAdapter(var rows:MutableList<IRoutePart>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  /**
   * A PublishSubject emits only to current subscribers, so taps made before anything subscribes
   * are lost.
   */
  val selectedPart = PublishSubject.create<IRoutePart>()

  /**
   * Refills the same list object. Passing rows itself would leave it empty, because the list is
   * cleared before it is copied from.
   */
  fun updateRows(newRows: List<IRoutePart>){
    rows.apply {
      clear()
      addAll(newRows)
      notifyDataSetChanged()
    }
  }

  companion object {
    private const val TYPE_DRIVE = 0
    private const val TYPE_STOPPING = 1
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    // The view types come from getItemViewType, and any other value throws.
    return when(viewType){
      TYPE_DRIVE -> DrivePartViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.item_history_route_part_drive, parent, false))
      TYPE_STOPPING -> StoppingPartViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.item_history_route_part_stopping, parent, false))
      else -> throw IllegalArgumentException()
    }
  }

  override fun getItemViewType(position: Int): Int {
    // A row that is neither a DrivePart nor a StoppingPart throws.
    return when(rows[position]){
      is DrivePart -> TYPE_DRIVE
      is StoppingPart -> TYPE_STOPPING
      else -> throw IllegalArgumentException()
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // itemViewType is the value getItemViewType returned when this holder was created, so the cast
    // below matches the row's class.
    when(holder.itemViewType){
      TYPE_DRIVE -> onBindDrivePart(holder, rows[position] as DrivePart)
      TYPE_STOPPING -> onBindStoppingPart(holder, rows[position] as StoppingPart)
      else -> throw IllegalArgumentException()
    }
  }

  private fun onBindDrivePart(holder: RecyclerView.ViewHolder, row: DrivePart){
    (holder as DrivePartViewHolder).apply {
      bind(row)
      // The listener is reset on every bind, so a recycled holder reports the row it currently
      // shows.
      itemView.setOnClickListener {
        selectedPart.onNext(row)
      }
    }
  }

  private fun onBindStoppingPart(holder: RecyclerView.ViewHolder, row: StoppingPart){
    (holder as StoppingPartViewHolder).apply {
      bind(row)
      itemView.setOnClickListener {
        selectedPart.onNext(row)
      }
    }
  }

  override fun getItemCount(): Int {
    return rows.size
  }

  class DrivePartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(row: DrivePart){
      // With the default locale, a drive that starts at 14:05 on 3 March shows "14:05 03.Mar",
      // followed by its duration in parentheses.
      val dateFormat = SimpleDateFormat("HH:mm dd.MMM")
      itemView.findViewById<TextView>(R.id.history_route_part_drive_first_line).text =
        "${dateFormat.format(row.start)} (${row.getDurationText()})"
      itemView.findViewById<TextView>(R.id.history_route_part_drive_second_line).text =
        itemView.context.getString(R.string.history_driven_x_km, row.distance)
    }
  }

  class StoppingPartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(row: StoppingPart){
      // The stopping's own number is shown here, the same value used as the map pin's tag.
      itemView.findViewById<TextView>(R.id.history_route_part_stopping_number).text =
        row.number.toString()
      itemView.findViewById<TextView>(R.id.history_route_part_stopping_first_line).text =
        row.getName()
      itemView.findViewById<TextView>(R.id.history_route_part_stopping_second_line).text =
        row.getDurationText()
    }
  }
}
