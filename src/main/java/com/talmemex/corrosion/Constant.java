/*
 * A static, writable setting that every Retrofit service builder reads.
 */
package com.talmemex.corrosion;

public class Constant {

    /**
     * The API base host; HostSwitchManager moves it along its chain of hosts.
     */
    public static String API_RELEASE = "http://api-one.example";
}
