/*
 * Stands in for the cloud calling SDK (native in the original): the result codes, under the name
 * most callers use.
 */
package com.cyvabex.cloud.lemon;

public class Mtc implements MtcConstants {
}
