// Stand-in for the ad network SDK's ad type (the SDK is not served): lets the project's code run.
package com.google.ads;

public interface Ad {
}
