/*
 * Keeps the url given at construction and returns it unchanged through UrlProvider.
 */
package com.selrotor;

/**
 * The setting that points a sender at its server.
 */
final class EndpointConfig implements UrlProvider {

    private final String endpointUrl;

    EndpointConfig(final String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    @Override
    public String getEndpointUrl() {
        return endpointUrl;
    }
}
