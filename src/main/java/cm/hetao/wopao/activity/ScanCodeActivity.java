/*
 * Closes the scanner and passes the scanned text to ReleaseLockActivity under the extra
 * "scan_result".
 */
package cm.hetao.wopao.activity;

import android.content.Intent;

import cm.hetao.wopao.rx.zxing.ActivityScanerCode;

public class ScanCodeActivity extends ActivityScanerCode {

    @Override
    protected void onScanResult(String result) {
        finish();
        Intent intent = new Intent(context, ReleaseLockActivity.class);
        intent.putExtra("scan_result", result);
        startActivity(intent);
    }
}
