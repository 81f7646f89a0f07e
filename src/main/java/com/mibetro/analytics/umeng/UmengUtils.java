/*
 * Non-instantiable holder: the private constructor blocks creation, and no members are declared.
 */
package com.mibetro.analytics.umeng;

public final class UmengUtils {

    private UmengUtils() {
    }
}
