/*
 * Keeps running speed and pulse statistics, updated one sample at a time through the two insert
 * methods, with calorie, fat burning and oxygen figures updated on each speed sample.
 */
package com.alvedor.rufus.usersession;

@Deprecated
public class TrainingStatistics {

	public float speedCurrent;

	public float speedMin;

	public float speedMax;

	public float speedAverage;

	public float speedSum;

	public float speedCounter;

	public float pulseCurrent;

	public float pulseMin;

	public float pulseMax;

	public float pulseAverage;

	public float pulseSum;

	public float pulseCounter;

	public float calorieConsumption;

	public float fatburning;

	public float oxygen;

	public TrainingStatistics() {
		speedCurrent = 0;
		// Minimum starts at positive infinity so the first sample always replaces it; maximum
		// starts at 0, so only positive samples ever raise it.
		speedMin = Float.POSITIVE_INFINITY;
		speedMax = 0;
		speedAverage = 0;
		speedSum = 0;
		speedCounter = 0;
		pulseCurrent = 0;
		pulseMin = Float.POSITIVE_INFINITY;
		pulseMax = 0;
		pulseAverage = 0;
		pulseSum = 0;
		pulseCounter = 0;
		calorieConsumption = 0;
		fatburning = 0;
		oxygen = 0;
	}

	public void insertNewSpeedValue(float newSpeedValue) {
		speedCurrent = newSpeedValue;
		speedSum += speedCurrent;
		speedCounter++;
		// The average is recomputed from sum and count on each call, e.g. samples 10 and 20 give
		// 30 / 2 = 15.
		speedAverage = speedSum / speedCounter;
		if (speedMax < speedCurrent) {
			speedMax = speedCurrent;
		}
		if (speedMin > speedCurrent) {
			speedMin = speedCurrent;
		}
		// Dummy values, calculations still to be performed
		calorieConsumption = calorieConsumption + (speedCurrent / 10);
		// Unlike the calorie figure, which accumulates, fat burning and oxygen depend only on the
		// latest speed, e.g. 20 gives 5 and 76.
		fatburning = speedCurrent / 4;
		oxygen = 80 - (speedCurrent / 5);
	}

	/**
	 * Mirrors the speed update, without any derived figures.
	 */
	public void insertNewPulseValue(float newPulseValue) {
		pulseCurrent = newPulseValue;
		pulseSum += pulseCurrent;
		pulseCounter++;
		pulseAverage = pulseSum / pulseCounter;
		if (pulseMax < pulseCurrent) {
			pulseMax = pulseCurrent;
		}
		if (pulseMin > pulseCurrent) {
			pulseMin = pulseCurrent;
		}
	}
}
