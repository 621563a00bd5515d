// Stand-in for Bukkit's Vector: mutating arithmetic like the real one.
package org.bukkit.util;

/**
 * Has no equals or hashCode, unlike Bukkit's Vector, so vectors compare by identity.
 */
public class Vector implements Cloneable {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double value) { y = value; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public Vector normalize() { return multiply(1.0 / length()); }
    public Vector multiply(double factor) { x *= factor; y *= factor; z *= factor; return this; }
    public Vector subtract(Vector o) { x -= o.x; y -= o.y; z -= o.z; return this; }
    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }
    @Override public Vector clone() { return new Vector(x, y, z); }
}
