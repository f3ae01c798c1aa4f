package com.syrerix;

/**
 * Both hooks default to no-ops, so a subclass overrides only the events it needs.
 */
public abstract class SyrerixCallback {

    public void onProgress(int code) {
    }

    public void onError(int code) {
    }
}
