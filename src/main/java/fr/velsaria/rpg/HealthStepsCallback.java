/*
 * Delivers a step read's result: today's and forge steps, or failure.
 */
package fr.velsaria.rpg;

public interface HealthStepsCallback {
    void onSuccess(long todaySteps, long forgeSteps);
    void onFailure();
}
