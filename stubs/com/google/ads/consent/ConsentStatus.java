/* Stand-in for Google's consent SDK for ads (not served here): the ad consent a user gave. */
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED,
    NON_PERSONALIZED,
    UNKNOWN
}
