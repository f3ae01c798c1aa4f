/*
 * Shows the playback screen for one device. onCreate reads the request bean from the intent, shows
 * a progress dialog and asks the device manager to connect playback with a listener. The listener
 * updates the dialog on the UI thread and closes it once progress reaches the success code.
 * onDestroy disconnects by device id and closes the dialog. The date button opens a picker whose
 * choice is only logged.
 */
package com.syrerix.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrerix.SyrerixCode;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixLog;
import com.syrerix.bean.SyrerixRequestBean;
import com.syrerix.callbacks.PlaybackConnectListener;
import com.syrerix.sdk.R;
import com.syrerix.utils.MaskUtil;

import java.util.Calendar;
import java.util.List;

public class SyrerixPlayerActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SyrerixUI";

    private ImageButton btnSelectDate;
    private TextView tvDate;

    /**
     * Set when the success code first closes the dialog, so later success reports do not close it
     * again.
     */
    private boolean progressDialogDismissed;
    private SyrerixRequestBean params;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syrerix_player);
        initViews();

        // A missing extra gives null and skips connecting, leaving progressDialog null; an extra
        // of another type throws ClassCastException here.
        params = (SyrerixRequestBean) getIntent().getSerializableExtra("params");
        if (null != params) {
            // The dialog is created before connecting so the listener finds it set when progress
            // arrives.
            progressDialog = MaskUtil.showProgressDialog("连接中", SyrerixPlayerActivity.this);
            SyrerixDeviceManager.instance().connectPlayback(
                params.serverIp, params.serverPort,
                params.cliId, params.cliToken,
                params.devId, params.devToken,
                pbConnectListener
            );
        } else {
            SyrerixLog.e(TAG, "传入参数为空");
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disconnects only when a connection was started, keyed by the same device id.
        if (null != params) {
            SyrerixDeviceManager.instance().disconnectPlayback(params.devId);
        }
        if (null != progressDialog) {
            // Closing the dialog here keeps it from outliving the activity's window.
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_sel_date) {
            onClickSelectDate();
        } else if (id != R.id.btn_stop && id != R.id.btn_temp) {
            SyrerixLog.e(TAG, "未知控件点击事件:" + id);
        }
    }

    private void onClickSelectDate() {
        Calendar c = Calendar.getInstance();
        // Opens already set to today; Calendar.MONTH is zero-based, as the dialog expects.
        new DatePickerDialog(
            this, dateSetListener,
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH),
            c.get(Calendar.DAY_OF_MONTH)
        ).show();
    }

    private void initViews() {
        tvDate = findViewById(R.id.tv_date);
        btnSelectDate = findViewById(R.id.btn_sel_date);
        btnSelectDate.setOnClickListener(this);
    }

    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, so March arrives as 2 and is logged as 3.
            SyrerixLog.d(TAG, "选择了" + year + " " + (monthOfYear+1) + " " + dayOfMonth);
        }
    };

    private final PlaybackConnectListener pbConnectListener = new PlaybackConnectListener() {
        @Override
        public void onProgress(int progress) {
            SyrerixLog.d(TAG, "pb连接进度:" + progress);
            // runOnUiThread lets the dialog be updated from whatever thread delivers progress.
            runOnUiThread(() -> {
                progressDialog.setMessage("进度:" + progress);
                // Every report changes the message, but only a value equal to the success code
                // closes the dialog.
                if (SyrerixCode.CODE_STATUS_SUCCESS == progress && !progressDialogDismissed) {
                    progressDialogDismissed = true;
                    progressDialog.dismiss();
                }
            });
        }

        @Override
        public void onError(int err, String msg) {
            // Errors and disconnects are only logged; the progress dialog stays as it is.
            SyrerixLog.e(TAG, "pb连接出错code:" + err + " msg:" + msg);
        }

        @Override
        public void onDisconnect() {
            SyrerixLog.d(TAG, "pb连接断开");
        }

        @Override
        public void onSdCardConfig(List<String> sdcardDate) {
            // A null list would throw here at toString, before the empty check.
            SyrerixLog.d(TAG, "sd config " + sdcardDate.toString());
            // An SD card with no recordings gives an empty list and leaves the date as it is.
            if (!sdcardDate.isEmpty()) {
                tvDate.setText(sdcardDate.get(0));
            }
        }
    };
}
