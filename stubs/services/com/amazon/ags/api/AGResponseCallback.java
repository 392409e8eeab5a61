// Stand-in for Amazon GameCircle's AGResponseCallback: receives the answer to a request.
package com.amazon.ags.api;

public interface AGResponseCallback<T>
{
	void onComplete(T result);
}
