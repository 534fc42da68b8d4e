/*
 * Plain mutable holder for three double components x, y and z.
 */
package com.alvedor.rufus.common;

public class Coordinates3D {
    public double x;
    public double y;
    public double z;
}
