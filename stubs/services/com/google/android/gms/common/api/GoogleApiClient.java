// Stand-in for Google Play services' GoogleApiClient: a local client holding the player it signs in, no network.
package com.google.android.gms.common.api;

import java.util.UUID;

public class GoogleApiClient
{
	public final String playerId = UUID.randomUUID().toString();
	public boolean connected;
}
