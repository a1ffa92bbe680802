package com.dravevel.resource.investigation.verification.adapter;

import com.dravevel.resource.investigation.verification.net.BaseResponse;
import com.dravevel.resource.investigation.verification.view.ProviderCommon;

import java.util.List;

public class JavaUtils {
    /**
     * Called before a page's items are added: page 1 starts the list afresh, a short page ends
     * loading, a full page lets the next load start.
     */
    public static void pageDeal(int currPage, BaseResponse<? extends List<?>> response, RecyclerViewAdapter<?, ?> adapter) {
        if (currPage == 1) {
            adapter.clear();
        }
        List<?> page = response == null ? null : response.getDatas();
        if (page == null || page.size() < ProviderCommon.PAGE_SIZE) {
            adapter.loadEnd();
        } else {
            adapter.loadComplete();
        }
    }
}
