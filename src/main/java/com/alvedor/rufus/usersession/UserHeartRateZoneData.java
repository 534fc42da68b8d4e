/*
 * Derives five heart rate zones as fixed percentages of a stored maximum heart rate, each limit
 * cast down to whole beats per minute.
 */
package com.alvedor.rufus.usersession;

public class UserHeartRateZoneData {

	// variables
	private int maxHrInBpm;

	// constructors
	public UserHeartRateZoneData(int maxHrInBpm) {
		super();
		this.maxHrInBpm = maxHrInBpm;
	}

	// getters + setters
	public int getMaxHrInBpm() {
		return maxHrInBpm;
	}
	public void setMaxHrInBpm(int maxHrInBpm) {
		this.maxHrInBpm = maxHrInBpm;
	}

	// zones
    public int getZ1LowerLimit() {
		// For a maximum of 200 the zones are 100–120, 121–140, 141–160, 161–180 and 181–210; each
		// lower limit above zone 1 sits one above the previous upper limit, so zones never
		// overlap.
		return (int) (0.5 * maxHrInBpm);
	}

    public int getZ1UpperLimit(){
		return (int) (0.6 * maxHrInBpm);
	}

    public int getZ2LowerLimit(){
		return (int) (0.6 * maxHrInBpm) + 1;
	}

    public int getZ2UpperLimit(){
		return (int) (0.7 * maxHrInBpm);
	}

    public int getZ3LowerLimit(){
		return (int) (0.7 * maxHrInBpm) + 1;
	}

    public int getZ3UpperLimit(){
		return (int)(0.8 * maxHrInBpm);
	}

    public int getZ4LowerLimit(){
		return (int) (0.8 * maxHrInBpm) + 1;
	}

    public int getZ4UpperLimit(){
		return (int) (0.9 * maxHrInBpm);
	}

    public int getZ5LowerLimit(){
		return (int) (0.9 * maxHrInBpm) + 1;
	}

    public int getZ5UpperLimit(){
		// The top zone reaches 10 bpm past the stored maximum rather than stopping at it.
		return maxHrInBpm + 10;
	}
}
