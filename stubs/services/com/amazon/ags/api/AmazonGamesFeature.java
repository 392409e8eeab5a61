// Stand-in for Amazon GameCircle's AmazonGamesFeature: the features a client can be asked for.
package com.amazon.ags.api;

public enum AmazonGamesFeature
{
	Achievements, Leaderboards, Whispersync
}
