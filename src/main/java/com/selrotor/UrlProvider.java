/*
 * A single getter for the post url, implemented by EndpointConfig.
 */
package com.selrotor;

/**
 * Supplies the url a request is sent to.
 */
interface UrlProvider {

    String getEndpointUrl();
}
