// Stand-in for Fabric's Kit: the common supertype of the kits handed to Fabric.with (Crashlytics, TwitterCore, TweetUi).
package io.fabric.sdk.android;

/**
 * Empty; Fabric's Kit declares getVersion and getIdentifier.
 */
public abstract class Kit {
}
