/*
 * Holds one parsed power-consumption entry and keeps its source string for round-tripping.
 */
package com.teltario.powersaver.powerconsumption;

class AppPowerConsumptionItem {
	final AppPowerConsumptionAdapter adapter;
	String rawData;
	String category;
	String uid;
	String powerPercent;
	String packageName;
	/**
	 * Splits on a literal "|": the first four fields fill category, uid, percent and package,
	 * fewer throw ArrayIndexOutOfBoundsException, extras are ignored.
	 */
	public AppPowerConsumptionItem(AppPowerConsumptionAdapter adapter, String str) {
		this.adapter = adapter;
		rawData = str;
		String[] splittedData=str.split("\\|");
		category=splittedData[0];
		uid=splittedData[1];
		powerPercent=splittedData[2];
		packageName= splittedData[3];
	}

	@Override
	public String toString() {
		return rawData;
	}

	
}
