/*
 * Holds a point as three GameCanvas fixed-point coordinates in coords. set converts whole units
 * in, and the getters convert back. rotateZ turns the point in the x-y plane about a pivot, using
 * the GameCanvas fixed trig and multiply.
 */
package unnamed;

public final class Point3D {
    public int[] coords;

    public Point3D() {
        coords = new int[3];
    }

    // the z argument is ignored; the depth is always 15
    public Point3D(int x, int y, int z) {
        coords = new int[3];
        set(x, y, 15);
    }

    private void shiftX(int v) { coords[0] += v; }
    public final void shiftZ(int v) { coords[2] += v; }
    public final void shiftY(int v) { coords[1] += v; }

    // rotates about the z axis through the pivot
    public final void rotateZ(Point3D pivot, int degrees) {
        // Moves the pivot to the origin, rotates, then moves back on 268-269.
        shiftX(-pivot.coords[0]);
        shiftY(-pivot.coords[1]);
        // Scales degrees by 285/4 before the trig calls; for example, 10 becomes 712.
        int a = degrees * 285 >> 2;
        int sinVal = GameCanvas.fixedSin(a);
        int cosVal = GameCanvas.fixedCos(a);
        int x1 = GameCanvas.fixedMultiply(coords[0], cosVal) - GameCanvas.fixedMultiply(coords[1], sinVal);
        coords[1] = GameCanvas.fixedMultiply(coords[0], sinVal) + GameCanvas.fixedMultiply(coords[1], cosVal);
        coords[0] = x1;
        shiftY(pivot.coords[1]);
        shiftX(pivot.coords[0]);
    }

    public final void set(int x, int y, int z) {
        coords[0] = GameCanvas.toFixed(x);
        coords[1] = GameCanvas.toFixed(y);
        coords[2] = GameCanvas.toFixed(z);
    }

    public final int getX() { return GameCanvas.fromFixed(coords[0]); }
    public final int getY() { return GameCanvas.fromFixed(coords[1]); }
    public final int getZ() { return GameCanvas.fromFixed(coords[2]); }
}
