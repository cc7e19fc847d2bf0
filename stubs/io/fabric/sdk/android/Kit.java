// Stand-in for Fabric's io.fabric.sdk.android.Kit: a kit handed to Fabric.with.
package io.fabric.sdk.android;

public class Kit {
}
