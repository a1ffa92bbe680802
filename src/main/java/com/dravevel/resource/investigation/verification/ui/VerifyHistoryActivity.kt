/*
 * Shows a paged list of room write-off records for the venue stored in SPUtils, filtered by a date
 * range. onCreate sets the starting range from the "verify" intent extra, wires the back,
 * calendar, swipe-refresh and load-more controls, and makes the first request. Every request goes
 * through getVerifyList, whose Rx observer stops the refresh spinner, hands the page to
 * JavaUtils.pageDeal and appends the items to verifyAdapter. The date picker and swipe-refresh
 * reset currPage to 1 before reloading, while load-more advances it, so currPage holds the page
 * last requested.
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
import com.dravevel.resource.investigation.verification.bean.VerifyListBean
import com.dravevel.resource.investigation.verification.bean.VerifyListBeanItem
import com.dravevel.resource.investigation.verification.databinding.ItemVerifycBinding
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

class VerifyHistoryActivity : AppCompatActivity() {
    /**
     * Read from the "verify" extra in onCreate; only "verify" and "capture" change the starting
     * date.
     */
    private var type:String = ""
    /**
     * 1-based page number shared by refresh, date picking and load-more.
     */
    var currPage = 1
    var startDate = ""
    var endDate = ""
    var keyword = ""
    var resourceType = ""

    //回调接口
    var callBack: TimeChoosePickerView.DataCallBack =
        object : TimeChoosePickerView.DataCallBack {
            override fun TimeCallBack(
                sDate: String,
                eDate: String
            ) {
                // Stores the picked range so later refresh and load-more calls reuse it, then
                // restarts from page 1.
                startDate = sDate
                endDate = eDate
                Log.e(
                    "TimeChoose",
                    "${startDate}至$endDate"
                )
                currPage = 1
                getVerifyList(startDate, endDate, currPage)
            }
        }
    private val verifyAdapter by lazy {
        object :
            RecyclerViewAdapter<ItemVerifycBinding, VerifyListBeanItem>(R.layout.item_verifyc) {
            override fun setVariable(mBinding: ItemVerifycBinding, position: Int, item: VerifyListBeanItem) {
                mBinding.item=item
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_history)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_calendar).setOnClickListener {
            TimeChoosePickerView.ChooseTimeWindow(this,startDate,endDate,callBack)
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            currPage=1
            getVerifyList(startDate, endDate, currPage)
        }
         // Without the extra, type is empty and startDate stays "", which refresh and load-more
         // then send unchanged.
         type = intent.getStringExtra("verify")?:""
        if("verify"==type){
            startDate="2000-01-01"
        }
        if("capture"==type){
            // For "capture" the range is today only, so both dates become the same yyyy-MM-dd
            // string.
            startDate= Utils.getYearMonthDay(Date(),"yyyy-MM-dd")
        }
        endDate=Utils.getYearMonthDay(Date(),"yyyy-MM-dd")
        findViewById<RecyclerView>(R.id.recyclerViewList).apply {
            this.layoutManager=LinearLayoutManager(this@VerifyHistoryActivity)
            adapter = verifyAdapter
        }
        verifyAdapter.setOnLoadMoreListener {
            currPage++
            getVerifyList(startDate, endDate, currPage)
        }
        // The first load always starts at 2000-01-01 whatever type is, while later refresh and
        // load-more calls use the startDate field set above.
        getVerifyList("2000-01-01",endDate, currPage)
    }

    /**
     * The parameters shadow the fields, so the observer below sees the page number this call was
     * made with, not any later value of currPage.
     */
    fun getVerifyList(startDate: String,endDate: String,currPage: Int){
       RobustRepository.service.writeOffRoomHistoryList(SPUtils.getInstance().getString("venueId"),startDate,endDate,"${ProviderCommon.PAGE_SIZE}", currPage.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BaseResponse<VerifyListBean>> {
                override fun onSubscribe(d: Disposable?) {
                }

                override fun onNext(verifyListBean : BaseResponse<VerifyListBean>?) {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing=false
                    JavaUtils.pageDeal(currPage, verifyListBean, verifyAdapter)
                    verifyListBean?.datas?.let {
                        if (it.size>0) {
                            // Walks from the end so each comparison sees the previous item's
                            // original date. For dates A, A, A it yields A, "", "", whereas a
                            // forward walk would blank the middle item, then compare A with "" and
                            // keep the last A. Only items within one response are compared, so the
                            // first item of each page keeps its date.
                            for (index in it.size-1 downTo 0) {
                                if (index>0&&it[index].appointmentDate==it[index-1].appointmentDate) {
                                        it[index].appointmentDate=""
                                }
                            }
                        }
                        verifyAdapter.add(it)
                    }
                }

                override fun onError(throwable: Throwable?) {
                    // Errors also stop the refresh spinner and leave the adapter unchanged.
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing=false
                    Toast.makeText(this@VerifyHistoryActivity, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()
                }

                override fun onComplete() {
                }
            })
    }
}
