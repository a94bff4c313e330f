// Stand-in for the ad SDK's request: the ad service is not rebuilt.
package com.google.ads;

/**
 * Empty here, unlike the SDK's request, which carries targeting options.
 */
public class AdRequest {
}
