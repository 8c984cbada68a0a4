/*
 * Holds one measured power record for an app or category and offers two ways to order records by
 * score. COMPARATOR sorts by ascending score, while compareTo sorts by descending score, so
 * sorting with and without the comparator gives opposite orders. The score is set only by the
 * eight-argument constructor and stays 0 otherwise. The id is filled in by PowerSaverDAO after the
 * record is written.
 */
package com.teltario.powersaver.util;

import java.util.Comparator;

public class PowerSaverData implements Comparable{
	private long id;
	private String category;
    private int appUid = 0;
	private double milliAmps;
	private double capacity;
	private double computedDrain;
	private double actualDrainMin;
	private double actualDrainMax;
	private double score;
	
	public static Comparator<PowerSaverData> COMPARATOR = new Comparator<PowerSaverData>() {
			private int compareByScore(PowerSaverData o1, PowerSaverData o2) {
				return Double.compare(o1.getScore(), o2.getScore());
			}

			public int compare(PowerSaverData object1, PowerSaverData object2) {
				return compareByScore(object1, object2);
			}
		};
		
		public PowerSaverData() {
	}
		
	public PowerSaverData(String category, int appUid, double milliAmps,
			double capacity, double computedDrain, double actualDrainMin, double actualDrainMax)
    {
		super();
		this.category = category;
		this.appUid = appUid;
		this.milliAmps = milliAmps;
		this.capacity = capacity;
		this.computedDrain = computedDrain;
		this.actualDrainMin = actualDrainMin;
		this.actualDrainMax = actualDrainMax;
    }
	public PowerSaverData(String category, int appUid, double milliAmps,
			double capacity, double computedDrain, double actualDrainMin, double actualDrainMax, double score) {
		super();
		this.category = category;
		this.appUid = appUid;
		this.milliAmps = milliAmps;
		this.capacity = capacity;
		this.computedDrain = computedDrain;
		this.actualDrainMin = actualDrainMin;
		this.actualDrainMax = actualDrainMax;
		this.score = score;
	}
	public int compareScore(PowerSaverData another) {
		// Example: this score 2.0 and another score 5.0 give diff 3.0, so the method returns 1 and
		// this record sorts after the higher score.
		double diff = another.getScore() - this.score;
		return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
	}
	
	@Override public int compareTo(Object another) {
		// Throws ClassCastException for anything that is not a PowerSaverData, because the raw
		// Comparable accepts any Object.
		return this.compareScore((PowerSaverData) another);
	}	
	
	public double getComputedDrain() {
		return computedDrain;
	}
	public double getActualDrainMin() {
		return actualDrainMin;
	}
	
	public double getActualDrainMax() {
		return actualDrainMax;
	}		
	public double getCapacity() {
		return capacity;
	}
	public String getCategory() {
		return category;
	}
    public int getAppUid() {
        return appUid;
    }
	public double getMilliAmps() {
		return milliAmps;
	}
	public double getScore() {
		return score;
	}
	public void setId(long id) {
		this.id = id;
	}
	
}
