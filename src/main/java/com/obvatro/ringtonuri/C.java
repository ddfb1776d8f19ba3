/*
 * Holds one shared constant: the base HTTP address of the audio host.
 */
package com.obvatro.ringtonuri;

public class C {

    public static final String BASE_URL = "http://audio-host.example/android/";

}
