package com.selrotor;

import com.analyticsutils.core.async.ICallback;

/**
 * Gets a queued request's JSON answer, or its error.
 */
interface SubmitListener extends ICallback {
}
