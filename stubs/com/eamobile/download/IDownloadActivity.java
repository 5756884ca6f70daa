/*
 * Stand-in for the app maker's downloader callback (com.eamobile.download): how content arrived.
 */
package com.eamobile.download;

public interface IDownloadActivity {
    void onResult(String dataPath, int status);
}
