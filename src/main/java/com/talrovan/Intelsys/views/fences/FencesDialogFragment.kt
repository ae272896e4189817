/*
 * Shows the fence list as a dialog whose content is a RecyclerView fed by a
 * FencesRecyclerViewAdapter. The adapter is built around an OverviewViewModel taken from the host
 * activity, so the dialog and the activity share one selection state. onActivityCreated stores
 * that view model in mainViewModel, and onCreateView builds the adapter from it. onResume widens
 * the dialog window to the full screen width.
 */
package com.talrovan.Intelsys.views.fences

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.viewmodels.OverviewViewModel

class FencesDialogFragment : AppCompatDialogFragment() {
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // A plain Dialog is returned, and the fragment's content view is placed into it. The call
    // throws if the fragment is not attached.
    return Dialog(context!!)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    setHasOptionsMenu(true)
    // Scoping the view model to the activity returns the same instance the activity and its other
    // fragments use. Changes made through the adapter are therefore seen outside this dialog.
    mainViewModel = ViewModelProviders.of(activity!!)[OverviewViewModel::class.java]
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_fence_list, container, false)
    dialog?.setTitle(R.string.fences_dialog_title)
    // Set the adapter
    if (view is RecyclerView) {
      // A freshly inflated view is usually not laid out yet, so the listener branch normally runs.
      // Either branch reads the lateinit mainViewModel, which throws if it is still unset at that
      // point.
      if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
        with(view) {
          layoutManager = LinearLayoutManager(context)
          adapter = FencesRecyclerViewAdapter(mainViewModel)
        }
      } else {
        view.addOnLayoutChangeListener(object  : View.OnLayoutChangeListener {
          override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
          ) {
            // The listener removes itself on its first call, so the adapter is attached once
            // rather than on every later layout pass.
            v.removeOnLayoutChangeListener(this)
            with(view) {
              layoutManager = LinearLayoutManager(context)
              adapter = FencesRecyclerViewAdapter(mainViewModel)
            }
          }
        })

      }
    }
    return view
  }

  override fun onResume() {
    // The attributes are edited and then assigned back, because the window applies the changes
    // only when they are assigned.
    dialog!!.window!!.attributes.apply {
      width = WindowManager.LayoutParams.MATCH_PARENT
      height = WindowManager.LayoutParams.WRAP_CONTENT
      dialog!!.window!!.attributes = this
    }
    super.onResume()
  }

  lateinit var mainViewModel: OverviewViewModel
  companion object {
    fun newInstance(): FencesDialogFragment {
      return FencesDialogFragment()
    }
  }
}
