// Stand-in for the outside library com.analyticsutils.core, which can't be had: called members only.
package com.analyticsutils.core.async;

/**
 * The result of an asynchronous call.
 */
public interface ICallback {

    void onFinished(Object result);

    void onError(Throwable error);
}
