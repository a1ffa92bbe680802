/*
 * A holder type that marks a row as the empty-state view.
 */
package com.dravevel.resource.investigation.verification.adapter

import androidx.databinding.ViewDataBinding

class EmptyViewHolder<T : ViewDataBinding>(binding: T) : BindingViewHolder<T>(binding) {
    val emptyViewHolderBinding = binding
}
