/*
 * Integer error codes, one constant for each named kind of failure.
 */
package com.jalterel.mobiad.commom

object MobiErrorCode {
    const val QueryFail = 10000
    const val ResponseFail = 20000
    const val DownloadFail = 30000
    const val DisplayFail = 32000
}
