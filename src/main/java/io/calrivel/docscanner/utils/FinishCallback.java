package io.calrivel.docscanner.utils;

public interface FinishCallback {
    void onFinish(boolean success);
}
