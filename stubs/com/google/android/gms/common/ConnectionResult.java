// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (used only as a parameter type).
package com.google.android.gms.common;

public class ConnectionResult {
}
