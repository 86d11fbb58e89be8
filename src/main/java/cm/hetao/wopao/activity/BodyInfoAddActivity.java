/*
 * Collects six optional body measurements (height, weight, body fat rate, BMI, and systolic and
 * diastolic blood pressure), filters each field as it is typed, then checks ranges and posts the
 * values when the confirm button is pressed. loadData attaches a TextWatcher to every field: the
 * three integer fields only lose leading zeros, while the three decimal fields also keep one dot
 * and at most two fractional digits. onClick validates the filled fields in order, builds a
 * parameter map in which empty fields become 0, shows the loading dialog and starts the post.
 * UploadCallback dismisses that dialog and either broadcasts a change action and closes the screen
 * or shows a failure toast.
 */
package cm.hetao.wopao.activity;

import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_body_info_add)
public class BodyInfoAddActivity extends BaseActivity {
    @ViewInject(R.id.et_height)
    private EditText etHeight;
    @ViewInject(R.id.et_weight)
    private EditText etWeight;
    @ViewInject(R.id.et_fat_rate)
    private EditText etFatRate;
    @ViewInject(R.id.et_bmi)
    private EditText etBmi;
    @ViewInject(R.id.et_high_pressure)
    private EditText etHighPressure;
    @ViewInject(R.id.et_low_pressure)
    private EditText etLowPressure;

    /**
     * Loading dialog created in initData, shown just before the request is sent and dismissed by
     * both UploadCallback paths.
     */
    private AlertDialog dialog;

    @Override
    protected void initData() {
        dialog = DialogUtil.createDialog(context);
    }

    @Override
    protected void initView() {
        // Title bar with a back control and the screen title.
        setPageState(stateTitleBack);
        setTitleText("身体数据添加");
    }

    @Override
    protected void loadData() {
        etHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString().trim();
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                // A leading zero is deleted, and because editing the Editable inside
                // afterTextChanged calls this method again, "007" becomes "07" and then "7", while
                // a lone "0" ends empty and stops at the emptiness check.
                if ("0".equals(value.substring(0, 1))) {
                    s.delete(0, 1);
                    // After the deletion the cursor is put back at the end of the text so typing
                    // continues there.
                    etHeight.setSelection(s.length());
                }
            }
        });
        etWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                // The first character must be 1 to 9, so a leading "0" or "." is removed at once;
                // this also means values below 1, such as 0.5, cannot be entered.
                if (!value.substring(0, 1).matches("[1-9]")) {
                    s.delete(0, 1);
                    etWeight.setSelection(s.length());
                    return;
                }
                // Only text made of digits and dots reaches the dot checks; any other character
                // falls through to the final delete, which removes the last character, so "72a"
                // becomes "72".
                if (value.matches("[0-9\\.]+")) {
                    List<Integer> list = new ArrayList<Integer>();
                    int index = 0;
                    // Collects every dot position; indexOf resumes one past each hit, so "7.2."
                    // yields the positions 1 and 3.
                    while ((index = value.indexOf(".", index)) >= 0) {
                        list.add(index);
                        index += 1;
                    }
                    // With a second dot, the second one is deleted, so typing "." after "7.2"
                    // gives "7.2." and then "7.2" again.
                    if (list.size() > 1) {
                        s.delete(list.get(1), list.get(1) + 1);
                        etWeight.setSelection(s.length());
                        return;
                    }
                    if (list.size() == 1) {
                        // split drops a trailing empty piece, so "72." gives one piece and is kept
                        // while the user is still typing; "72.345" has a three-digit fraction,
                        // loses its last character and becomes "72.34".
                        String[] strings = value.split("\\.");
                        if (strings.length > 1 && strings[1].length() > 2) {
                            s.delete(value.length() - 1, value.length());
                            etWeight.setSelection(s.length());
                            return;
                        }
                    }
                    // Numeric text with at most one dot and two decimals is left as typed.
                    return;
                }
                s.delete(value.length() - 1, value.length());
                etWeight.setSelection(s.length());
            }
        });
        // Body fat rate uses exactly the same filter as weight: first digit 1 to 9, one dot, two
        // decimals, other characters removed.
        etFatRate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                if (!value.substring(0, 1).matches("[1-9]")) {
                    s.delete(0, 1);
                    etFatRate.setSelection(s.length());
                    return;
                }
                if (value.matches("[0-9\\.]+")) {
                    List<Integer> list = new ArrayList<Integer>();
                    int index = 0;
                    while ((index = value.indexOf(".", index)) >= 0) {
                        list.add(index);
                        index += 1;
                    }
                    if (list.size() > 1) {
                        s.delete(list.get(1), list.get(1) + 1);
                        etFatRate.setSelection(s.length());
                        return;
                    }
                    if (list.size() == 1) {
                        String[] strings = value.split("\\.");
                        if (strings.length > 1 && strings[1].length() > 2) {
                            s.delete(value.length() - 1, value.length());
                            etFatRate.setSelection(s.length());
                            return;
                        }
                    }
                    return;
                }
                s.delete(value.length() - 1, value.length());
                etFatRate.setSelection(s.length());
            }
        });
        // BMI uses the same decimal filter again.
        etBmi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                if (!value.substring(0, 1).matches("[1-9]")) {
                    s.delete(0, 1);
                    etBmi.setSelection(s.length());
                    return;
                }
                if (value.matches("[0-9\\.]+")) {
                    List<Integer> list = new ArrayList<Integer>();
                    int index = 0;
                    while ((index = value.indexOf(".", index)) >= 0) {
                        list.add(index);
                        index += 1;
                    }
                    if (list.size() > 1) {
                        s.delete(list.get(1), list.get(1) + 1);
                        etBmi.setSelection(s.length());
                        return;
                    }
                    if (list.size() == 1) {
                        String[] strings = value.split("\\.");
                        if (strings.length > 1 && strings[1].length() > 2) {
                            s.delete(value.length() - 1, value.length());
                            etBmi.setSelection(s.length());
                            return;
                        }
                    }
                    return;
                }
                s.delete(value.length() - 1, value.length());
                etBmi.setSelection(s.length());
            }
        });
        // Systolic pressure, like height, is a whole number and only has its leading zeros
        // stripped.
        etHighPressure.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString().trim();
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                if ("0".equals(value.substring(0, 1))) {
                    s.delete(0, 1);
                    etHighPressure.setSelection(s.length());
                }
            }
        });
        // Diastolic pressure gets the same leading-zero stripping.
        etLowPressure.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString().trim();
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                if ("0".equals(value.substring(0, 1))) {
                    s.delete(0, 1);
                    etLowPressure.setSelection(s.length());
                }
            }
        });
    }

    @Event(R.id.btn_affirm)
    private void onClick(View view) {
        // The switch has a single case, the confirm button bound by the annotation above.
        switch (view.getId()) {
            case R.id.btn_affirm:
                // Every field is optional: an empty value skips its check, while a filled one must
                // lie in an inclusive range (here 50 to 250) or a toast names the field and
                // nothing is sent.
                String height = etHeight.getText().toString().trim();
                if (!TextUtils.isEmpty(height)) {
                    int heightInt = Integer.parseInt(height);
                    if (heightInt < 50 || heightInt > 250) {
                        ToastUtils.showToast("请输入有效身高");
                        return;
                    }
                }
                String weight = etWeight.getText().toString().trim();
                if (!TextUtils.isEmpty(weight)) {
                    // A trailing dot allowed by the weight filter is cut before parsing, and
                    // because weight is reassigned, "72." is both checked and later sent as "72".
                    if (".".equals(weight.substring(weight.length() - 1, weight.length()))) {
                        weight = weight.substring(0, weight.length() - 1);
                    }
                    float weightFloat = Float.parseFloat(weight);
                    // Accepted weight runs from 10 to 200 inclusive; 9.99 or 200.01 is rejected.
                    if (weightFloat < 10 || weightFloat > 200) {
                        ToastUtils.showToast("请输入有效体重");
                        return;
                    }
                }
                String fatRate = etFatRate.getText().toString().trim();
                if (!TextUtils.isEmpty(fatRate)) {
                    // Same trailing-dot trim for body fat rate, which must then lie from 3 to 50.
                    if (".".equals(fatRate.substring(fatRate.length() - 1, fatRate.length()))) {
                        fatRate = fatRate.substring(0, fatRate.length() - 1);
                    }
                    float fatRateFloat = Float.parseFloat(fatRate);
                    if (fatRateFloat < 3 || fatRateFloat > 50) {
                        ToastUtils.showToast("请输入有效体脂率");
                        return;
                    }
                }
                String bmi = etBmi.getText().toString().trim();
                if (!TextUtils.isEmpty(bmi)) {
                    // Same trailing-dot trim for BMI, which must then lie from 5 to 50.
                    if (".".equals(bmi.substring(bmi.length() - 1, bmi.length()))) {
                        bmi = bmi.substring(0, bmi.length() - 1);
                    }
                    float bmiFloat = Float.parseFloat(bmi);
                    if (bmiFloat < 5 || bmiFloat > 50) {
                        ToastUtils.showToast("请输入有效BMI");
                        return;
                    }
                }
                String highPressure = etHighPressure.getText().toString().trim();
                if (!TextUtils.isEmpty(highPressure)) {
                    int highPressureInt = Integer.parseInt(highPressure);
                    if (highPressureInt < 50 || highPressureInt > 250) {
                        ToastUtils.showToast("请输入有效收缩压");
                        return;
                    }
                }
                String lowPressure = etLowPressure.getText().toString().trim();
                if (!TextUtils.isEmpty(lowPressure)) {
                    int lowPressureInt = Integer.parseInt(lowPressure);
                    // The diastolic range of 20 to 180 differs from the systolic range of 50 to
                    // 250 checked just above.
                    if (lowPressureInt < 20 || lowPressureInt > 180) {
                        ToastUtils.showToast("请输入有效舒张压");
                        return;
                    }
                }
                // 提交
                String url = ApiUtils.buildSignedUrl("api/member/helath/submit/");
                // Every key is always present: filled fields are sent as their trimmed text, empty
                // ones as the integer 0, so the map holds both String and Integer values.
                Map<String, Object> params = new HashMap<String, Object>();
                if (!TextUtils.isEmpty(height)) {
                    params.put("height", height);
                } else {
                    params.put("height", 0);
                }
                if (!TextUtils.isEmpty(weight)) {
                    params.put("weight", weight);
                } else {
                    params.put("weight", 0);
                }
                if (!TextUtils.isEmpty(fatRate)) {
                    params.put("fat_rate", fatRate);
                } else {
                    params.put("fat_rate", 0);
                }
                if (!TextUtils.isEmpty(bmi)) {
                    params.put("BMI", bmi);
                } else {
                    params.put("BMI", 0);
                }
                if (!TextUtils.isEmpty(highPressure)) {
                    params.put("blood_high", highPressure);
                } else {
                    params.put("blood_high", 0);
                }
                if (!TextUtils.isEmpty(lowPressure)) {
                    params.put("blood_low", lowPressure);
                } else {
                    params.put("blood_low", 0);
                }
                // The loading dialog covers the button until the answer comes back.
                dialog.show();
                // The response arrives in UploadCallback, which is the only place the dialog shown
                // above is dismissed.
                HttpClient.getInstance().postJson(url, params, new UploadCallback());
                break;
        }
    }

    /**
     * Handles the submit response; both callbacks dismiss the loading dialog first so it does not
     * stay up once an answer arrives.
     */
    private class UploadCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            dialog.dismiss();
            String data = null;
            try {
                // A parse exception is only logged and leaves data null, which is then reported
                // the same way as an empty result.
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("上传成功");
                // On success the change action is broadcast before the activity finishes, so the
                // broadcast is sent while the context is still live.
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.SPORT_DATA_CHANGE");
                finish();
            } else {
                // An empty or unparsable result keeps the screen open with the entered values for
                // another try.
                ToastUtils.showToast("上传失败");
            }
        }

        @Override
        public void onError(Throwable e, boolean isOnCallback) {
            dialog.dismiss();
            ToastUtils.showToast("上传失败");
        }
    }
}
