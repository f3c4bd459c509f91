// Stand-in for Google Play services' com.google.android.gms.common.Feature: an API feature a client may lack.
package com.google.android.gms.common;

public final class Feature {
}
