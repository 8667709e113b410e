/*
 * A single method with no arguments and no result that starts a send.
 */
package com.selrotor;

/**
 * A request that can be sent.
 */
interface RequestTask {

    void sendRequest();
}
