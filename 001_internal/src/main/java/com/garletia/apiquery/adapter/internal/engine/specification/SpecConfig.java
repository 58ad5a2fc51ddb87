/*
 * Turns a spec's text into a configuration with vendor and format set.
 */
package com.garletia.apiquery.adapter.internal.engine.specification;

import com.garletia.apiquery.adapter.internal.GraphqladapterConfiguration;

public interface SpecConfig {

    GraphqladapterConfiguration create(String spec);
}
