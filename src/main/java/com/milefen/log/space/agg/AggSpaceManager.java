/*
 * Declares operations that add, load, bounce and delete aggregation engines, each returning engine
 * states.
 */
package com.milefen.log.space.agg;

import java.util.List;

public interface AggSpaceManager {
	
	List<AggEngineState> addAggEngine(String name, String limit);

	List<AggEngineState> loadAggEngines();

	List<AggEngineState> bounceAggEngine(String machine);

	List<AggEngineState> deleteAggEngine(String machine);

}
