/*
 * Shows a year-month-day wheel dialog where the user picks a start date, then an end date, and
 * receives both as strings through a DataCallBack. ChooseTimeWindow builds the picker. Tapping a
 * date label or the confirm button calls returnData, which fires the selection listener with the
 * wheel's current date. Object-level flags carry state between those listener calls and across
 * dialogs, so ChooseTimeWindow resets them on entry. CalculateTime caps the span at 90 days before
 * the callback runs.
 */
package com.dravevel.resource.investigation.verification.view

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.bigkoo.pickerview.TimePickerView
import com.dravevel.resource.investigation.verification.R
import java.util.Calendar

/**
 *@Describe 时间筛选弹框
 */
object TimeChoosePickerView {
    lateinit var tvStartDate: TextView//开始时间
    lateinit var tvEndDate: TextView//结束时间
    lateinit var tvSure: TextView//确认
    lateinit var pvTime: TimePickerView
    /**
     * True while the next listener call assigns the start date; false means it assigns the end
     * date.
     */
    var isFrist = true
    /**
     * Only the confirm button sets this, so the listener knows to finish instead of switching
     * fields.
     */
    var isSure = false

    /**
     * 选择日期->2016-08-22 格式传入
     */
    fun ChooseTimeWindow(activity: Context, sDate: String, eDate: String, callBack: DataCallBack) {
        isFrist = true
        isStart = true
        isEnd = true
        isSure = false
        var startDate = sDate
        var endDate = eDate
        val startTime = Calendar.getInstance()
        // The wheel range runs from 1 January 2000 (month 0 in Calendar) up to the current moment
        // held in endTime.
        startTime.set(2000, 0, 1)//起始时间
        val endTime = Calendar.getInstance()
        // An empty argument leaves the previous dialog's Calendar in place rather than resetting
        // it.
        if (!TextUtils.isEmpty(sDate)) {
            selectStartDate = TimeToCalendar(startDate)
        }
        if (!TextUtils.isEmpty(eDate)) {
            selectEndDate = TimeToCalendar(endDate)
        }
        pvTime = TimePickerView.Builder(activity, TimePickerView.OnTimeSelectListener { date, v ->
            //选中事件回调
            if (isFrist) {
                /*开始时间与结束时间判断，     开始时间不晚于结束时*/
                val picked = Utils.TimeToDate(Utils.getYearMonthDay(date, "yyyy-MM-dd"), "yyyy-MM-dd")
                val end = Utils.TimeToDate(endDate, "yyyy-MM-dd")
                // A start pick is accepted only when it falls on or before endDate, compared at
                // day precision.
                if (picked.compareTo(end) <= 0) {
                    isStart = true
                    startDate = Utils.getYearMonthDay(date, "yyyy-MM-dd")
                    if (!isSure) {
                        selectStartDate = TimeToCalendar(startDate)
                        // After a start pick, the wheel jumps to the saved end date and the end
                        // label is highlighted, so the next returnData fills the end.
                        pvTime.setDate(selectEndDate)
                    }
                    if (!isSure) {
                        tvStartDate.isSelected = false
                        tvEndDate.isSelected = true
                        tvStartDate.setTextColor(activity.getColor(R.color.txt_black))
                        tvEndDate.setTextColor(activity.getColor(R.color.main_normal))
                        isFrist = false
                    }
                } else {
                    Toast.makeText(activity, "请选择不大于结束时间的开始时间", Toast.LENGTH_SHORT).show()
                    isStart = false
                }
            } else {
                /*开始时间与结束时间判断，     结束时间不早于开始时间*/
                val picked = Utils.TimeToDate(Utils.getYearMonthDay(date, "yyyy-MM-dd"), "yyyy-MM-dd")
                val start = Utils.TimeToDate(startDate, "yyyy-MM-dd")
                // This mirrors the start branch: the end must be on or after startDate.
                if (picked.compareTo(start) >= 0) {
                    isEnd = true
                    endDate = Utils.getYearMonthDay(date, "yyyy-MM-dd")
                    if (!isSure) {
                        selectEndDate = TimeToCalendar(endDate)
                        pvTime.setDate(selectStartDate)
                    }
                    if (!isSure) {
                        tvStartDate.isSelected = true
                        tvEndDate.isSelected = false
                        tvStartDate.setTextColor(activity.getColor(R.color.main_normal))
                        tvEndDate.setTextColor(activity.getColor(R.color.txt_black))
                        isFrist = true
                    }
                } else {
                    Toast.makeText(activity, "请选择不小于开始时间的结束时间", Toast.LENGTH_SHORT).show()
                    isEnd = false
                }
            }
            // Finishes only on confirm, and only if neither date failed its ordering check.
            if (isEnd && isStart && isSure) {
                // A span of more than 90 days keeps the dialog open with a warning.
                if (!CalculateTime(startDate, endDate)) {
                    Toast.makeText(activity, "请选择开始时间与结束时间不相差90天的时间", Toast.LENGTH_SHORT).show()
                } else {
                    callBack.TimeCallBack(startDate, endDate)
                    pvTime.dismiss()
                }
            }
        })
            .setDate(selectStartDate)
            .setRangDate(startTime, endTime)//起始终止年月日设定
            .setLayoutRes(R.layout.include_choose_date) { v ->
                tvStartDate = v.findViewById(R.id.tvStartDate)
                tvEndDate = v.findViewById(R.id.tvEndDate)
                tvSure = v.findViewById(R.id.tvSure)
                tvStartDate.isSelected = true
                tvEndDate.isSelected = false
                // Tapping a label commits the wheel's date to whichever field isFrist points at,
                // without finishing.
                tvStartDate.setOnClickListener {
                    isSure = false
                    pvTime.returnData()
                }
                tvEndDate.setOnClickListener {
                    isSure = false
                    pvTime.returnData()
                }
                tvSure.setOnClickListener {
                    if (callBack != null) {
                        isFrist = false
                        // Confirm applies the wheel's date to the highlighted field: the start if
                        // tvStartDate is selected, otherwise the end.
                        if (tvStartDate.isSelected) {
                            isFrist = true
                        }
                        isSure = true
                        pvTime.returnData()
                    }
                }
            }
            .setContentSize(18)//滚轮文字大小
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setLabel("年", "月", "日", "时", "分", "秒").setTextXOffset(0, 0, 0, 40, 0, 0)//各列文字的水平偏移
            .setOutSideCancelable(true)
            .isCenterLabel(false)  // 是否只显示中间选中项的label文字，false则每项item全部都带有label
            .setDividerColor(activity.getResources().getColor(R.color.dividing_line))
            .build()
        pvTime.show()

    }

    /**
     * Records whether the latest start or end pick passed its ordering check; both must be true to
     * finish.
     */
    var isStart = true
    var isEnd = true
    /*开始日期时间*/
    var selectStartDate = Calendar.getInstance()
    /*结束日期时间*/
    var selectEndDate = Calendar.getInstance()
    /**
     * 将跟定时间转成calendar类型
     */
    fun TimeToCalendar(time: String): Calendar {
        // Starts from now, so the time of day stays the current one, and a string that is not
        // three parts returns today.
        val calendar = Calendar.getInstance()
        if (!TextUtils.isEmpty(time)) {
            val date = time.split("-")
            if (date != null && date.size == 3) {
                // Calendar months are zero-based, so "2016-08-22" sets year 2016, month 7, day 22.
                // A non-numeric part makes parseInt throw NumberFormatException.
                calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]))
            }
        }
        return calendar
    }

    /**
     * 计算两个日期相差时间
     */
    fun CalculateTime(sDate: String, eDate: String): Boolean {
        val days: Long
        val startCal = TimeToCalendar(sDate).timeInMillis//得到开始日期
        val endCal = TimeToCalendar(eDate).timeInMillis//得到结束日期
        // Whole days come from integer division of the millisecond gap; for example, 2016-01-01 to
        // 2016-04-01 is 91 days.
        days = (endCal - startCal) / (1000 * 60 * 60 * 24)
        Log.e("TimeChoosePickerView", "相差--" + days + "天")
        // This equals days <= 90, so the example above gives false; a negative gap also passes.
        val withinRange = !(days > 90)
        Log.e("TimeChoosePickerView", "相差--$withinRange" + "天")
        return withinRange
    }

    /**
     * Receives the confirmed start and end date strings once both the ordering and span checks
     * pass.
     */
    interface DataCallBack {
        fun TimeCallBack(startDate: String, endDate: String)
    }
}
