/*
 * Shows a mutable list in a RecyclerView and hands each content row's binding to subclasses
 * through setVariable. Each position gets a row type: empty-state when data is empty and
 * emptyViewShow is set, footer for the last position once a load-more listener exists, and content
 * otherwise. Load-more state lives in loadingStatus: binding the last row while idle calls the
 * listener, loadComplete returns to idle, and loadEnd marks the end. Grid and staggered layouts
 * stretch empty and footer rows across every column.
 */
package com.dravevel.resource.investigation.verification.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dravevel.resource.investigation.verification.R

abstract class RecyclerViewAdapter<T : ViewDataBinding, D>
@JvmOverloads
constructor(
        @LayoutRes private val resourceId: Int,
        private val data: MutableList<D> = mutableListOf()
) : RecyclerView.Adapter<BindingViewHolder<T>>() {


    /**
     * Property initializers run before this body, so this assignment replaces the default empty
     * layout.
     */
    constructor(@LayoutRes resourceId: Int, @LayoutRes emptyId: Int) : this(resourceId = resourceId) {
        layoutEmpty = emptyId
    }

    private var layoutEmpty = R.layout.layout_adapter_empty

    /**
     * Gets one placeholder entry once a load-more listener is set; only its size is read, and it
     * adds one row after the data.
     */
    private val footer = mutableListOf<Any>()

    private val ITEM_EMPTY_TYPE = 10000
    private val ITEM_CONTENT_TYPE = 10001
    private val ITEM_LOAD_MORE_TYPE = 10002
    private val ITEM_LOAD_END_TYPE = 10003
    private val ITEM_FOOTER_TYPE = 10004

    private var layoutLoadMore: Int? = R.layout.layout_adapter_footer

    private var layoutLoadEnd: Int? = null

    private var loadMoreListener: (() -> Unit)? = null

    private var loadingEnable = false

    /**
     * Stops the first bind from firing load-more; it becomes false after any bind and true again
     * in clear().
     */
    private var initFirst = true

    /**
     * Load-more state: -1 idle, 0 loading, 1 ended; only -1 lets the last row call the listener.
     */
    private var loadingStatus = -1

    var emptyViewShow = true

    override fun getItemViewType(position: Int): Int {
        return when {
            data.size == 0 && emptyViewShow -> ITEM_EMPTY_TYPE
            // The footer is the last position: with 5 items and one footer entry, position 5 is
            // the footer and 0 to 4 are content.
            footer.size != 0 && position == data.size + footer.size - 1 -> ITEM_FOOTER_TYPE
            else -> ITEM_CONTENT_TYPE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder<T> {
        return when {
            viewType == ITEM_CONTENT_TYPE -> {
                val binding: T = DataBindingUtil.inflate(LayoutInflater.from(parent.context), resourceId, parent, false)
                BindingViewHolder(binding)
            }

            viewType == ITEM_EMPTY_TYPE -> {
                val binding = DataBindingUtil.inflate<T>(LayoutInflater.from(parent.context), layoutEmpty, parent, false)
                EmptyViewHolder(binding)
            }

            viewType == ITEM_FOOTER_TYPE -> {
                val binding = DataBindingUtil.inflate<T>(LayoutInflater.from(parent.context), R.layout.layout_adapter_footer, parent, false)
                FooterViewHolder(binding)
            }
            else -> {
                val binding = DataBindingUtil.inflate<T>(LayoutInflater.from(parent.context), R.layout.layout_adapter_empty, parent, false)
                EmptyViewHolder(binding)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size + footer.size
    }

    override fun onBindViewHolder(holder: BindingViewHolder<T>, position: Int) {
        // Status is set to 0 before the listener runs, so rebinding the last row does not call it
        // again until loadComplete resets it to -1; after loadEnd it stays 1.
        if (position == itemCount - 1 && loadingStatus == -1 && loadingEnable && !initFirst) {
            loadingStatus = 0
            loadMoreListener?.invoke()
        }

        if (holder is EmptyViewHolder) {
            // the empty view has nothing to bind
        } else if (holder is FooterViewHolder) {
            // Idle hides both views; otherwise status 0 shows the loading row and status 1 shows
            // the end text.
            if (loadingStatus == -1) {
                holder.footerViewHolderBinding.root.findViewById<LinearLayout>(R.id.mLoadingLl).visibility = View.GONE
                holder.footerViewHolderBinding.root.findViewById<TextView>(R.id.mLoadingEnd).visibility = View.GONE
            } else {
                holder.footerViewHolderBinding.root.findViewById<LinearLayout>(R.id.mLoadingLl).visibility = if (loadingStatus == 0) View.VISIBLE else View.GONE
                holder.footerViewHolderBinding.root.findViewById<TextView>(R.id.mLoadingEnd).visibility = if (loadingStatus == 1) View.VISIBLE else View.GONE
            }
        } else {
            // Only content rows reach this branch, so position indexes data directly.
            setVariable(holder.mBinding, position, data[position])
            holder.mBinding.executePendingBindings()
        }
        initFirst = false
    }

    abstract fun setVariable(mBinding: T, position: Int, item: D)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            // Empty and footer rows take all spanCount columns, and each content row takes one.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {

                    when {
                        getItemViewType(position) == ITEM_FOOTER_TYPE || getItemViewType(position) == ITEM_EMPTY_TYPE -> return layoutManager.spanCount
                        else -> return 1
                    }
                }
            }
        }
    }

    override fun onViewAttachedToWindow(holder: BindingViewHolder<T>) {
        super.onViewAttachedToWindow(holder)
        val lp = holder.itemView.layoutParams
        if (lp != null && lp is StaggeredGridLayoutManager.LayoutParams) {
            // Staggered grids follow the same rule as grids: empty and footer rows span every
            // column.
            if (getItemViewType(holder.layoutPosition) == ITEM_EMPTY_TYPE || getItemViewType(holder.layoutPosition) == ITEM_FOOTER_TYPE) {
                lp.isFullSpan = true
            }
        }
    }

    fun addItem(item: D) {
        data.add(item)
        // The new item's index is data.size - 1, which puts it before any footer row.
        notifyItemInserted(data.size - 1)
    }

    fun add(items: List<D>) {
        data.addAll(items)
        notifyDataSetChanged()
    }

    fun removeItem(position: Int) {
        data.removeAt(position)
        notifyItemRemoved(position)
    }

    fun removeItem(item: D) {
        data.remove(item)
        notifyDataSetChanged()
    }

    fun clear() {
        data.clear()
        initFirst = true
        notifyDataSetChanged()
    }

    fun setOnLoadMoreListener(loadMoreListener: () -> Unit) {
        this.loadMoreListener = loadMoreListener
        footer.clear()
        // The value 0 is only a placeholder; clearing first keeps footer at one entry when this is
        // called again.
        footer.add(0)
        loadingEnable = true
    }

    fun loadComplete() {
        // Only the flag changes here; the footer shows the new state the next time it is bound.
        loadingStatus = -1
    }

    //加载结束 也需要隐藏loading 显示loading end
    fun loadEnd() {
        loadingStatus = 1
    }

}
