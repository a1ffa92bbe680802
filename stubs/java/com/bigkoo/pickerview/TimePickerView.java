// Stand-in for Android-PickerView's TimePickerView (not served by any registry): a dialog holding the
// caller's custom layout above a day picker limited to the range; returnData hands the picked day to
// the listener. Settings that only style the original's wheels are accepted and have no effect.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {
    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public interface CustomListener {
        void customLayout(View v);
    }

    private final Dialog dialog;
    private final DatePicker picker;
    private final View customView;
    private final OnTimeSelectListener listener;

    private TimePickerView(Builder builder) {
        listener = builder.listener;
        dialog = new Dialog(builder.context);
        LinearLayout content = new LinearLayout(builder.context);
        content.setOrientation(LinearLayout.VERTICAL);
        customView = LayoutInflater.from(builder.context).inflate(builder.layoutRes, content, false);
        content.addView(customView);
        picker = new DatePicker(builder.context);
        if (builder.rangeStart != null) {
            picker.setMinDate(builder.rangeStart.getTimeInMillis());
        }
        if (builder.rangeEnd != null) {
            picker.setMaxDate(builder.rangeEnd.getTimeInMillis());
        }
        content.addView(picker);
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(builder.outSideCancelable);
        if (builder.date != null) {
            setDate(builder.date);
        }
        if (builder.customListener != null) {
            builder.customListener.customLayout(customView);
        }
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setDate(Calendar date) {
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    public void returnData() {
        Calendar picked = Calendar.getInstance();
        picked.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        listener.onTimeSelect(picked.getTime(), customView);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private Calendar date;
        private Calendar rangeStart;
        private Calendar rangeEnd;
        private int layoutRes;
        private CustomListener customListener;
        private boolean outSideCancelable = true;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setRangDate(Calendar start, Calendar end) {
            rangeStart = start;
            rangeEnd = end;
            return this;
        }

        public Builder setLayoutRes(int layoutRes, CustomListener customListener) {
            this.layoutRes = layoutRes;
            this.customListener = customListener;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            outSideCancelable = cancelable;
            return this;
        }

        public Builder setContentSize(int size) {
            return this;
        }

        public Builder setType(boolean[] type) {
            return this;
        }

        public Builder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
            return this;
        }

        public Builder setTextXOffset(int year, int month, int day, int hours, int mins, int seconds) {
            return this;
        }

        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        public Builder setDividerColor(int color) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
