/*
 * Holds two protected static strings shared by every subclass, such as HttpUtil.
 */
package com.peldedex.android.videos.util;

public abstract class HttpAbstractUtil {

    protected static String username = "";
    protected static String password = "";

}
