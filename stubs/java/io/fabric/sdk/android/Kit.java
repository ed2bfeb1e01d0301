// Stand-in for the crash service's Kit: a component that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
