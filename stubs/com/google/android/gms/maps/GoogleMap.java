// Stand-in for Google Maps' GoogleMap (not served here): the app only declares a field of it.
package com.google.android.gms.maps;

public final class GoogleMap {
}
