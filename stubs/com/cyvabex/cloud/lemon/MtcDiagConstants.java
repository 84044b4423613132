/*
 * Stands in for the cloud calling SDK (native in the original): the diagnostics interface that
 * LogUploader implements. The app uses none of its constants, so it has none here.
 */
package com.cyvabex.cloud.lemon;

public interface MtcDiagConstants {
}
