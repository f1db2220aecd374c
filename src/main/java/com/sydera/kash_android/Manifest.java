/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.sydera.kash_android;

public final class Manifest 
{
    public static final class permission 
    {
        public static final java.lang.String C2D_MESSAGE="com.sydera.kash_android.permission.C2D_MESSAGE";
    }
}
