/*
 * Listener that receives an SD-card listing as strings, or an integer error code.
 */
package com.syrerix.callbacks;

import java.util.List;

public interface SdcardConfigListener {

    void onError(int code);

    void onSdCardConfig(List<String> list);

}
