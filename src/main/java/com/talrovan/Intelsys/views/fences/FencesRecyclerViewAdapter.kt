/*
 * Keeps the view model's fences and cars in two lists that one combined subscription refreshes.
 * Each fence is drawn as its name plus one chip per car name in the fence. The subscription lives
 * from attach to detach, and every emission replaces both lists and redraws every row. Tapping a
 * row hands the fence id to the view model.
 */
package com.talrovan.Intelsys.views.fences

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.extensions.safeSubscribe
import com.talrovan.Intelsys.models.cars.Car
import com.talrovan.Intelsys.models.fences.Fence
import com.talrovan.Intelsys.viewmodels.OverviewViewModel
import com.robertlevonyan.views.chip.Chip
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Flowables

/**
 * Lists the view model's fences; a tap selects the fence, a car chip selects that car.
 */
class FencesRecyclerViewAdapter(val viewModel: OverviewViewModel) : RecyclerView.Adapter<FencesRecyclerViewAdapter.ViewHolder>() {
  private var fences: List<Fence> = listOf()
  private var cars: List<Car> = listOf()
  private var disposable: Disposable? = null

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    // combineLatest emits only after both flows have emitted, so the list stays empty until fences
    // and cars are both known. After that, a change in either one is paired with the other's
    // latest value.
    disposable = Flowables.combineLatest(viewModel.allFences, viewModel.allCars) { f, c -> f to c }
      .observeOn(AndroidSchedulers.mainThread())
      .safeSubscribe { (f, c) ->
        fences = f
        cars = c
        notifyDataSetChanged()
      }
  }

  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    disposable?.dispose()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
    ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_fence, parent, false))

  override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(fences[position])

  override fun getItemCount() = fences.size

  inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val adapter = this@FencesRecyclerViewAdapter
    private val name: TextView = view.findViewById(R.id.fence_item_name)
    private val chips: LinearLayout = view.findViewById(R.id.fence_item_cars)

    fun bind(fence: Fence) {
      name.text = fence.name
      itemView.setOnClickListener { viewModel.selectFence(fence.id) }
      // Rows are recycled, so the previous fence's chips are removed before this fence's chips are
      // added.
      chips.removeAllViews()
      for (carName in fence.carNames) {
        val chip = Chip(itemView.context)
        chip.setChipText(carName)
        // A chip text may be a registration or a display name; the first car matching either one
        // gets the listener, and a name with no match leaves a chip that does nothing on tap.
        cars.firstOrNull { it.regNo == carName || it.humanName == carName }
          ?.let { chip.setOnChipClickListener(CarChipClickListener(it, this, chip)) }
        chips.addView(chip)
      }
    }
  }
}
