/*
 * Error value passed to listeners: a numeric code, message and optional rid.
 */
package com.jalterel.mobiad.commom

class MobiAdError(val code: Int, val message: String, val rid: String = "")
