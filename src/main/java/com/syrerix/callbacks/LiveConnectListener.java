/*
 * Empty marker interface for live-connection listeners; it declares no methods.
 */
package com.syrerix.callbacks;

public  interface LiveConnectListener {

}
