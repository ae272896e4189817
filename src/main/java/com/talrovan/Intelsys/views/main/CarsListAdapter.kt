/*
 * Shows a filterable list of cars in a RecyclerView and reports which row is tapped. The full list
 * is kept in items and the shown subset in filteredItems, and both are changed only on the main
 * thread. The initial list is taken once and fills both lists. After that, single-car updates from
 * itemsUpdateSource are merged into items, and then added to, replaced in or removed from
 * filteredItems according to the current needle, each followed by the matching notify call. Text
 * given to submitSearch goes to filterNeedle, which rebuilds filteredItems from items, and tapping
 * a row emits that car on selectedItem.
 */
package com.talrovan.Intelsys.views.main

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.extensions.logErrors
import com.talrovan.Intelsys.extensions.safeSubscribe

import io.reactivex.BackpressureOverflowStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

class CarsListAdapter(private val context: Context,
                      initialValues: Single<List<CarsMenuItem>>,
                      itemsUpdateSource: Flowable<CarsMenuItem>) :
    RecyclerView.Adapter<CarsListAdapter.CarListItemHolder>() {

    /**
     * Every car received, matched by id; positions in this list are never adapter positions.
     */
    private val items: MutableList<CarsMenuItem> = mutableListOf()
    /**
     * Rows actually shown, in this order; getItemCount, getItemId and onBindViewHolder all index
     * into it, so each change here must be followed by a notify call.
     */
    private val filteredItems: MutableList<CarsMenuItem> = mutableListOf()
    /**
     * Emits the car of each tapped row; a subscriber only sees taps made after it subscribes.
     */
    val selectedItem: PublishSubject<CarsMenuItem> = PublishSubject.create()
    /**
     * Holds all three subscriptions made in init, so disposing it stops both update handling and
     * filtering.
     */
    val disposables = CompositeDisposable()
    /**
     * Current search text. createDefault makes value non-null from the start, which every value!!
     * read relies on, and the empty default lets every car pass.
     */
    val filterNeedle: BehaviorSubject<String> = BehaviorSubject.createDefault("")

    init {
        initialValues.toFlowable()
            .take(1)
            .subscribeOn(Schedulers.computation())
            .onBackpressureBuffer(100, { }, BackpressureOverflowStrategy.DROP_OLDEST)
            .observeOn(AndroidSchedulers.mainThread())
            .map { allCars ->
                items.clear()
                items.addAll(allCars)

                filteredItems.clear()
                // Uses whatever needle is held at this moment, so a search typed before the first
                // list arrives is still applied.
                filteredItems.addAll(allCars.filter { it.applyFilter(filterNeedle.value!!) })
                notifyDataSetChanged()
            }
            .switchMap { itemsUpdateSource }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { menuItem ->
                    // items is not shown, so only the changes to filteredItems are notified.
                    val mapIndex = items.indexOfFirst { it.id == menuItem.id }
                    if (mapIndex > -1) {
                        items[mapIndex] = menuItem
                    } else {
                        items.add(menuItem)
                    }

                    val filteredIndex = filteredItems.indexOfFirst { it.regId == menuItem.regId }
                    if (filteredIndex > -1) {
                        // A row already shown is refreshed in place if it still matches, and
                        // otherwise removed, which moves every later row up by one position.
                        if (menuItem.applyFilter(filterNeedle.value!!)) {
                            filteredItems[filteredIndex] = menuItem
                            notifyItemChanged(filteredIndex)
                        } else {
                            filteredItems.removeAt(filteredIndex)
                            notifyItemRemoved(filteredIndex)
                        }
                    } else {
                        if (menuItem.applyFilter(filterNeedle.value!!)) {
                            filteredItems.add(menuItem)
                            // A new match is appended at the end, so its position is the new
                            // lastIndex, e.g. 5 when the list grows from 5 to 6 rows.
                            notifyItemInserted(filteredItems.lastIndex)
                        }
                    }
                },
                onError = {
                    Log.e(TAG, "error updating car list", it)
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
            )
            .addTo(disposables)

        // Errors are logged and the stream then ends quietly through onErrorResumeNext;
        // onBackpressureLatest keeps only the newest pending update when the main thread falls
        // behind.
        itemsUpdateSource.subscribeOn(Schedulers.computation())
            .onBackpressureLatest()
            .logErrors(TAG)
            .onErrorResumeNext(Flowable.empty())
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { menuItem ->
                // As above: positions in items are not adapter positions.
                val mapIndex = items.indexOfFirst { it.id == menuItem.id }
                // Cars are matched by id in items but by regId in filteredItems below.
                if (mapIndex > -1) {
                    items[mapIndex] = menuItem
                } else {
                    items.add(menuItem)
                }

                val filteredIndex = filteredItems.indexOfFirst { it.regId == menuItem.regId }
                if (filteredIndex > -1) {
                    if (menuItem.applyFilter(filterNeedle.value!!)) {
                        filteredItems[filteredIndex] = menuItem
                        notifyItemChanged(filteredIndex)
                    } else {
                        filteredItems.removeAt(filteredIndex)
                        notifyItemRemoved(filteredIndex)
                    }
                } else {
                    if (menuItem.applyFilter(filterNeedle.value!!)) {
                        filteredItems.add(menuItem)
                        notifyItemInserted(filteredItems.lastIndex)
                    }
                }

            }
            .addTo(disposables)

        // filter list when text changes
        filterNeedle.distinctUntilChanged()
            .observeOn(Schedulers.computation())
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { needle -> items.filter { it.applyFilter(needle) } }
            .safeSubscribe {
                // The needle is applied only after it has stayed unchanged for 500 ms, and repeats
                // of the same needle are skipped. Filtering runs on the main thread, which alone
                // changes items, and the whole shown list is then replaced at once.
                filteredItems.clear()
                filteredItems.addAll(it)
                notifyDataSetChanged()
            }
            .addTo(disposables)
    }

    /**
     * Returns the id of the shown car at this position, taken from filteredItems rather than
     * items.
     */
    override fun getItemId(position: Int) = filteredItems[position].id.toLong()

    /**
     * The filter takes effect only after the 500 ms debounce in init, not at once.
     */
    fun submitSearch(needle: String) = filterNeedle.onNext(needle)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarListItemHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = LayoutInflater.from(context).inflate(R.layout.car_list_item, parent, false)
        return CarListItemHolder(view)
    }

    override fun getItemCount() = filteredItems.size

    override fun onBindViewHolder(holder: CarListItemHolder, position: Int) {
        holder.bind(filteredItems[position], selectedItem)
    }

    class CarListItemHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: CarsMenuItem, onSelectPublisher: PublishSubject<CarsMenuItem>) {
            itemView.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
            itemView.findViewById<TextView>(R.id.info).setText(item.statusText)
            itemView.findViewById<TextView>(R.id.reg_no).setText(item.name)
            // Both branches set visibility because a recycled row may still hold the previous
            // car's state.
            if (item.driver != null) {
                itemView.findViewById<TextView>(R.id.driver).apply {
                    setText(item.driver)
                    visibility = View.VISIBLE
                }
            } else {
                itemView.findViewById<TextView>(R.id.driver).visibility = View.GONE
            }

            // The listener is replaced on each bind, so a recycled row reports the car it now
            // shows.
            itemView.setOnClickListener {
                onSelectPublisher.onNext(item)
            }
        }
    }

    companion object {
        private val TAG = CarsListAdapter::class.java.simpleName
    }
}
