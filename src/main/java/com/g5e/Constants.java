/*
 * Public string constants for a consumer key and a consumer secret.
 */
package com.g5e;

public class Constants {
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
}
