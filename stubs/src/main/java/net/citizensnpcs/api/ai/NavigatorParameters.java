// Stand-in for Citizens' NavigatorParameters.
package net.citizensnpcs.api.ai;

public class NavigatorParameters {
    private float speedModifier = 1f;
    private double distanceMargin = 1.0;

    public NavigatorParameters speedModifier(float value) { speedModifier = value; return this; }
    public float speedModifier() { return speedModifier; }
    public NavigatorParameters distanceMargin(double value) { distanceMargin = value; return this; }
    public double distanceMargin() { return distanceMargin; }
}
