// Stand-in for the Chartboost SDK's CBError: the error kinds its delegate is told about.
package com.chartboost.sdk.Model;

public class CBError {
	public enum CBClickError { URI_INVALID, NO_HANDLER }

	public enum CBImpressionError { NO_AD_FOUND, NETWORK_FAILURE }
}
