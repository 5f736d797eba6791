/*
 * Computes the direction from point A to point B on a sphere, with Ax and Bx as latitudes and Ay
 * and By as longitudes in degrees.
 */
package ru.soltetix.utils;

public class MapHelper {
    public static double angleAB(double Ax, double Ay, double Bx, double By){
        double LatA = Ax*Math.PI/180;
        double LatB = Bx*Math.PI/180;
        double cosLatA = Math.cos(LatA);
        double cosLatB = Math.cos(LatB);
        double sinLatA = Math.sin(LatA);
        double sinLatB = Math.sin(LatB);
        double Ldelta = (By*Math.PI/180)-(Ay*Math.PI/180);
        double cosFsim = Math.cos(Ldelta);
        double sinFsim = Math.sin(Ldelta);
        double y = -sinFsim*cosLatB;
        double x = (cosLatA*sinLatB)-(sinLatA*cosLatB*cosFsim);
        double AC = Math.toDegrees(Math.atan(y/x));
        double Angle;
        if (x<0) {
            AC = AC + 180;
        }
        AC = (AC + 180) % 360 - 180;
        Angle = AC;
        // Negating the angle and wrapping it into 0..2π gives 0 to 360 degrees. From (0,0) to
        // (0,90), y is -1 and x is 0, atan gives -90, and the result is 90.
        final double PIx2 = Math.PI * 2.0;
        double a = -Math.toRadians(Angle);
        a -= PIx2 * Math.floor( a / PIx2 );
        Angle = Math.toDegrees(a);
        return Angle;
    }
}
