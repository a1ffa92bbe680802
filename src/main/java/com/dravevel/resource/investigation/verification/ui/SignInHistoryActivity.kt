/*
 * Shows a paged list of sign-in records for a date range, fetched from the network service and
 * appended to a RecyclerView adapter. onCreate sets the initial range from the "signIn" intent
 * extra, wires the back, calendar, pull-to-refresh and load-more controls, then requests page 1.
 * Every trigger funnels into getSignInList with the shared startDate, endDate and currPage fields:
 * the picker callback and refresh reset currPage to 1, and load-more increments it. Responses are
 * handled on the main thread, where JavaUtils.pageDeal is called with the page number before the
 * records are appended.
 */
package com.dravevel.resource.investigation.verification.ui

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dravevel.resource.investigation.verification.R
import com.dravevel.resource.investigation.verification.adapter.JavaUtils
import com.dravevel.resource.investigation.verification.adapter.RecyclerViewAdapter
import com.dravevel.resource.investigation.verification.bean.SignInListBean
import com.dravevel.resource.investigation.verification.bean.SignInListBeanItem
import com.dravevel.resource.investigation.verification.databinding.ItemSignInBinding
import com.dravevel.resource.investigation.verification.net.BaseResponse
import com.dravevel.resource.investigation.verification.net.RobustRepository
import com.dravevel.resource.investigation.verification.utils.SPUtils
import com.dravevel.resource.investigation.verification.view.ProviderCommon
import com.dravevel.resource.investigation.verification.view.TimeChoosePickerView
import com.dravevel.resource.investigation.verification.view.Utils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Date

class SignInHistoryActivity : AppCompatActivity() {
    private var type: String? = null
    var currPage = 1
    var startDate = ""
    var endDate = ""
    var keyword = ""
    var resourceType = ""

    /**
     * Invoked by the time picker with the chosen range; it replaces both dates and restarts from
     * page 1 so the new range is queried from its first page.
     */
    var callBack: TimeChoosePickerView.DataCallBack = object : TimeChoosePickerView.DataCallBack {
        override fun TimeCallBack(sDate: String, eDate: String) {
            startDate = sDate
            endDate = eDate
            Log.e("TimeChoose", "${startDate}至${endDate}")
            currPage = 1
            getSignInList(startDate, endDate, currPage)
        }
    }

    /**
     * Created on first use; each row's binding receives its record through the layout's item
     * variable.
     */
    private val signInAdapter by lazy {
        object : RecyclerViewAdapter<ItemSignInBinding, SignInListBeanItem>(R.layout.item_sign_in) {
            override fun setVariable(mBinding: ItemSignInBinding, position: Int, item: SignInListBeanItem) {
                mBinding.item = item
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in_history)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.iv_calendar).setOnClickListener {
            // The picker opens with the current range, so it starts from what is already shown.
            TimeChoosePickerView.ChooseTimeWindow(this@SignInHistoryActivity, startDate, endDate, callBack)
        }
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            currPage = 1
            getSignInList(startDate, endDate, currPage)
        }
        // The extra picks the default range: "signIn" starts at 2000-01-01, "capture" starts
        // today, and any other value or a missing extra leaves startDate empty; endDate is today
        // in every case.
        type = intent.getStringExtra("signIn")
        if ("signIn" == type) {
            startDate = "2000-01-01"
        }
        if ("capture" == type) {
            startDate = Utils.getYearMonthDay(Date(), "yyyy-MM-dd")
        }
        endDate = Utils.getYearMonthDay(Date(), "yyyy-MM-dd")

        val recyclerViewList = findViewById<RecyclerView>(R.id.recyclerViewList)
        recyclerViewList.layoutManager = LinearLayoutManager(this)
        recyclerViewList.adapter = signInAdapter
        // Load-more advances the shared page counter before requesting, so the first scroll to the
        // end asks for page 2.
        signInAdapter.setOnLoadMoreListener {
            currPage++
            getSignInList(startDate, endDate, currPage)
        }
        // The initial load runs after the adapter is attached, so the results have somewhere to
        // go.
        getSignInList(startDate, endDate, currPage)
    }

    /**
     * 签到历史记录
     */
    fun getSignInList(startDate: String, endDate: String, currPage: Int) {
        // The venue id comes from the shared preferences cache, and the page size and page number
        // are sent as strings. The currPage parameter shadows the field, so the handlers below see
        // the page this call asked for.
        RobustRepository.service.siginArtTrainingHistoryList(
            SPUtils.getInstance().getString("venueId"),
            startDate,
            endDate,
            "${ProviderCommon.PAGE_SIZE}",
            "$currPage"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BaseResponse<SignInListBean>> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(t: BaseResponse<SignInListBean>) {
                    // The refresh spinner is stopped on both success and error.
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    JavaUtils.pageDeal(currPage, t, signInAdapter)
                    t?.let {
                        it.datas?.let {
                            if (it.size > 0) {
                                // Show the date only on the first entry of each day
                                for (i in it.indices.reversed()) {
                                    // Walking backwards keeps each comparison against the original
                                    // date. For A, A, A, index 2 and then index 1 are cleared,
                                    // giving A, "", "". Walking forwards would clear index 1 first
                                    // and then compare index 2 with "", leaving A, "", A.
                                    if (i > 0 && it[i].siginDate == it[i - 1].siginDate) {
                                        it[i].siginDate = ""
                                    }
                                }
                            }
                            // Records are appended to the adapter even when the list is empty.
                            signInAdapter.add(it)
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    // Any failure shows the same generic network message.
                    Toast.makeText(this@SignInHistoryActivity, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()
                }

                override fun onComplete() {
                }
            })
    }
}
