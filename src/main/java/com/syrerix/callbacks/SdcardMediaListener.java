/*
 * Listener for an AVI transfer: an error code, or a result and file path.
 */
package com.syrerix.callbacks;

public interface SdcardMediaListener {

    void onError(int code);

    void onAviReceiveFinish(int result,String aviFile);

}
