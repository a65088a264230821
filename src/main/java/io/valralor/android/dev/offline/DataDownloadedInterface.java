package io.valralor.android.dev.offline;

/**
 * Told once per file that OfflineWorker.saveDataFromURL started, whether it was saved or not.
 */
public interface DataDownloadedInterface {
    void dataDownloadedCall(boolean success);
}
