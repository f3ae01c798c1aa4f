/*
 * Shows a progress dialog with the given message that neither the back key nor an outside tap can
 * dismiss, and returns it so the caller can close it.
 */
package com.syrerix.utils;

import android.app.Activity;
import android.app.ProgressDialog;

public class MaskUtil {

	public static ProgressDialog showProgressDialog(String message, Activity activity) {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setCanceledOnTouchOutside(false);//触摸外面不可取消
		progressDialog.setCancelable(false); //设置进度条是否可以按退回按键取消
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		return progressDialog;
	}
}
