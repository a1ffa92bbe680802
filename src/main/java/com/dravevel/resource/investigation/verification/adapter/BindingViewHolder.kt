/*
 * Wraps a data-binding object in a RecyclerView holder whose item view is that binding's root.
 */
package com.dravevel.resource.investigation.verification.adapter

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

open class BindingViewHolder<T : ViewDataBinding>(binding: T) : RecyclerView.ViewHolder(binding.root) {
    val mBinding = binding

}
