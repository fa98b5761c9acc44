package com.milefen.log.space.agg;

/**
 * The state of one aggregation engine, as the space manager lists it.
 */
public class AggEngineState {
}
