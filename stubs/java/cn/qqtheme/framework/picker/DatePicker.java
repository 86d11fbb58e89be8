// Stand-in for AndroidPicker's DatePicker: year, month and day columns (three NumberPickers in a
// row, returned by getContentView() for the caller to embed) limited to the range set, starting at
// the selected date, with getters for the chosen date.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatePicker {

    public static final int YEAR_MONTH_DAY = 0;

    private final Activity activity;
    private int startYear = 1970, startMonth = 1, startDay = 1;
    private int endYear = 2100, endMonth = 12, endDay = 31;
    private int year = startYear, month = startMonth, day = startDay;
    private int textColor = Color.BLACK;
    private int labelColor = Color.BLACK;
    private int lineColor = Color.LTGRAY;

    private LinearLayout contentView;
    private NumberPicker yearPicker, monthPicker, dayPicker;

    /** mode YEAR_MONTH_DAY is the only mode the app uses. */
    public DatePicker(Activity activity, int mode) {
        this.activity = activity;
    }

    /** Rows shown around the selection; a NumberPicker always shows one either side. */
    public void setOffset(int offset) {
    }

    /** Colour of the column values. */
    public void setTextColor(int color) {
        textColor = color;
    }

    /** Colour of the separators between the columns. */
    public void setLabelTextColor(int color) {
        labelColor = color;
    }

    /** Colour of the lines above and below the columns. */
    public void setDividerColor(int color) {
        lineColor = color;
    }

    public void setRangeStart(int year, int month, int day) {
        startYear = year;
        startMonth = month;
        startDay = day;
    }

    public void setRangeEnd(int year, int month, int day) {
        endYear = year;
        endMonth = month;
        endDay = day;
    }

    public void setSelectedItem(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public String getSelectedYear() {
        return String.valueOf(year);
    }

    /** Two digits. */
    public String getSelectedMonth() {
        return String.format(Locale.US, "%02d", month);
    }

    /** Two digits. */
    public String getSelectedDay() {
        return String.format(Locale.US, "%02d", day);
    }

    /** The three columns, built on the first call. */
    public View getContentView() {
        if (contentView != null) {
            return contentView;
        }
        contentView = new LinearLayout(activity);
        contentView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        yearPicker = addColumn(row);
        addSeparator(row);
        monthPicker = addColumn(row);
        addSeparator(row);
        dayPicker = addColumn(row);
        contentView.addView(line());
        contentView.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.addView(line());
        NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (picker == yearPicker) {
                    year = newVal;
                } else if (picker == monthPicker) {
                    month = newVal;
                } else {
                    day = newVal;
                }
                updateColumns();
            }
        };
        yearPicker.setOnValueChangedListener(listener);
        monthPicker.setOnValueChangedListener(listener);
        dayPicker.setOnValueChangedListener(listener);
        updateColumns();
        return contentView;
    }

    private NumberPicker addColumn(LinearLayout row) {
        NumberPicker picker = new NumberPicker(activity);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.setTextColor(textColor);
        row.addView(picker);
        return picker;
    }

    private void addSeparator(LinearLayout row) {
        TextView separator = new TextView(activity);
        separator.setText("-");
        separator.setTextColor(labelColor);
        row.addView(separator);
    }

    private View line() {
        View line = new View(activity);
        line.setBackgroundColor(lineColor);
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, (int) activity.getResources().getDisplayMetrics().density)));
        return line;
    }

    /** Limits each column to the range for the columns before it and keeps the selection inside. */
    private void updateColumns() {
        year = clamp(year, startYear, endYear);
        int minMonth = year == startYear ? startMonth : 1;
        int maxMonth = year == endYear ? endMonth : 12;
        month = clamp(month, minMonth, maxMonth);
        int minDay = year == startYear && month == startMonth ? startDay : 1;
        int maxDay = year == endYear && month == endMonth ? endDay
                : new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        day = clamp(day, minDay, maxDay);
        setColumn(yearPicker, startYear, endYear, year);
        setColumn(monthPicker, minMonth, maxMonth, month);
        setColumn(dayPicker, minDay, maxDay, day);
    }

    private static void setColumn(NumberPicker picker, int min, int max, int value) {
        // Widen first so the new bounds never cross the old ones.
        picker.setMinValue(Math.min(min, picker.getMinValue()));
        picker.setMaxValue(Math.max(max, picker.getMaxValue()));
        picker.setValue(value);
        picker.setMinValue(min);
        picker.setMaxValue(max);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
