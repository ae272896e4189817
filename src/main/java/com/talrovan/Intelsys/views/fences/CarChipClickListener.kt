/*
 * Forwards a chip tap to the view model held by the holder's adapter, selecting the car this
 * listener was built with by its id.
 */
package com.talrovan.Intelsys.views.fences

import android.view.View
import com.talrovan.Intelsys.models.cars.Car
import com.robertlevonyan.views.chip.Chip
import com.robertlevonyan.views.chip.OnChipClickListener

internal class CarChipClickListener(private val car: Car, private val holder: FencesRecyclerViewAdapter.ViewHolder, private val chip: Chip): OnChipClickListener {

  override fun onChipClick(v: View?) {
    holder.adapter.viewModel.selectCar(car.id)
  }

}
