/*
 * A holder type that marks a row as the load-more footer.
 */
package com.dravevel.resource.investigation.verification.adapter

import androidx.databinding.ViewDataBinding

class FooterViewHolder<T : ViewDataBinding>(binding: T) : BindingViewHolder<T>(binding) {
    val footerViewHolderBinding = binding
}
