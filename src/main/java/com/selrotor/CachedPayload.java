/*
 * Gives a cached payload's fields as a map for the request body.
 */
package com.selrotor;

import java.util.Map;

/**
 * A payload kept in persistence until it is sent; its fields go into the request as a map.
 */
interface CachedPayload {

    Map<String, Object> toMap();
}
