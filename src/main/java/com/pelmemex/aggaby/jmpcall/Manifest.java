/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.pelmemex.aggaby.jmpcall;

public final class Manifest
{
    public static final class permission
    {
        public static final String MAPS_RECEIVE = "com.pelmemex.aggaby.jmpcall.permission.MAPS_RECEIVE";
    }
}
