/*
 * Stand-in for the NFC tag device: IsoDep has a shadow of its own in Robolectric, which the
 * BasicTagTechnology shadow cannot stand for; this one puts ShadowTagDevice beneath IsoDep too.
 */
package com.velvira.stubs;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implements;

@Implements(IsoDep.class)
public class ShadowIsoDepDevice extends ShadowTagDevice {
}
