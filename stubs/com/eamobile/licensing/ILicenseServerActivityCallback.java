/*
 * Stand-in for the app maker's licensing callback (com.eamobile.licensing).
 */
package com.eamobile.licensing;

public interface ILicenseServerActivityCallback {
    void onLicenseResultStart();

    void onLicenseResultEnd();
}
