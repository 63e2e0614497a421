/*
 * Checks CurlMesh geometry by running its onDrawFrame against a RecordingGl and reading back the
 * recorded vertices and cull modes. Each test builds a mesh over a unit rectangle (the right page
 * 0..1, or a flipped left page -1..0), curls it or leaves it flat, then sorts triangles by z. At z
 * = 0 a triangle is flat, at z = 2 * RADIUS it is in the folded layer, and in between it lies on
 * the curl cylinder. Signed areas summed per layer give how much page shows its front (positive)
 * or back (negative), and extreme x values locate the curl line and the folded edge.
 */
package com.pellavan.mosaic.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the triangles a CurlMesh hands to GL back and checks where the curl puts the page.
 * Renderer coordinates: y up, the viewer on the +z side.
 */
@RunWith(RobolectricTestRunner.class)
public class CurlMeshTest {

    /**
     * Tolerance for float comparisons of vertices and areas.
     */
    private static final float EPS = 1e-4f;
    /**
     * With this radius, half a circumference, pi * R ≈ 0.157, is the stretch of page wrapped
     * around the cylinder.
     */
    private static final float RADIUS = 0.05f;

    private RecordingGl mGl;

    /** The drawn triangles, each as 3 vertices of (x, y, z). */
    private float[][][] draw(CurlMesh mesh) {
        // A fresh recorder on each call, so draws.get(0) is this frame's first draw call.
        mGl = new RecordingGl();
        mesh.onDrawFrame(mGl.gl);
        // Vertices are taken from the first recorded draw and grouped in threes; the length check
        // fails if they do not form whole triangles.
        float[][] vertices = mGl.draws.get(0).vertices;
        assertEquals(0, vertices.length % 3);
        float[][][] triangles = new float[vertices.length / 3][][];
        for (int i = 0; i < triangles.length; i++) {
            triangles[i] = new float[][]{vertices[i * 3], vertices[i * 3 + 1], vertices[i * 3 + 2]};
        }
        return triangles;
    }

    /** Signed area in the page plane: positive when counter-clockwise, i.e. the front faces the viewer. */
    private static float area(float[][] t) {
        // Halved 2D cross product of (v1 - v0) and (v2 - v0), ignoring z: (0,0), (1,0), (0,1)
        // gives (1 * 1 - 0 * 0) / 2 = 0.5.
        return ((t[1][0] - t[0][0]) * (t[2][1] - t[0][1]) - (t[2][0] - t[0][0]) * (t[1][1] - t[0][1])) / 2;
    }

    private static boolean allZ(float[][] t, float z) {
        for (float[] v : t) {
            if (Math.abs(v[2] - z) > EPS) {
                return false;
            }
        }
        return true;
    }

    /**
     * RectF arguments are (left, top, right, bottom), so the callers pass top 1 and bottom 0 for a
     * y-up page.
     */
    private static CurlMesh mesh(RectF rect, boolean flipped) {
        CurlMesh mesh = new CurlMesh(10);
        mesh.isMeshFlipped = flipped;
        mesh.setRect(rect);
        mesh.reset();
        return mesh;
    }

    /**
     * The curl line AlbumView derives from a drag along y = 0.5 from the page edge at startX to
     * the pointer: it sits half of (drag length - half circumference) behind the pointer.
     */
    private static PointF curlPos(float startX, float pointerX, float radius) {
        // Example: startX 1, pointer 0.3, R 0.05 gives dist 0.7 and back (0.7 - 0.157) / 2 ≈ 0.271
        // with sign +1, so the line is at ≈ 0.571.
        float dist = Math.abs(pointerX - startX);
        float back = (float) ((dist - Math.PI * radius) / 2) * Math.signum(startX - pointerX);
        // Check: the 0.429 of page beyond 0.571 wraps 0.157 around the cylinder and lays 0.271
        // back flat, ending at 0.571 - 0.271 = 0.3, the pointer.
        return new PointF(pointerX + back, 0.5f);
    }

    @Test
    public void flatPagesCoverTheirRectangleFacingTheRightWay() {
        float[][][] right = draw(mesh(new RectF(0f, 1f, 1f, 0f), false));
        float sum = 0;
        for (float[][] t : right) {
            assertTrue(allZ(t, 0));
            for (float[] v : t) {
                // Every vertex stays inside the unit rectangle.
                assertTrue(v[0] >= -EPS && v[0] <= 1 + EPS && v[1] >= -EPS && v[1] <= 1 + EPS);
            }
            sum += area(t);
        }
        // The whole rectangle, front up.
        assertEquals(1f, sum, EPS);
        // Culling GL_BACK means the first draw renders the front faces.
        assertEquals(GL10.GL_BACK, mGl.draws.get(0).culled);

        // A flipped page lies turned over: its back faces the viewer and is drawn first.
        float[][][] left = draw(mesh(new RectF(-1f, 1f, 0f, 0f), true));
        sum = 0;
        for (float[][] t : left) {
            assertTrue(allZ(t, 0));
            sum += area(t);
        }
        // The same area, traced clockwise: the page seen from behind.
        assertEquals(-1f, sum, EPS);
        assertEquals(GL10.GL_FRONT, mGl.draws.get(0).culled);
    }

    @Test
    public void curlKeepsFrontFlatWrapsTheCylinderAndFoldsTheEdgeUnderThePointer() {
        CurlMesh mesh = mesh(new RectF(0f, 1f, 1f, 0f), false);
        float pointerX = 0.3f;
        PointF pos = curlPos(1f, pointerX, RADIUS);
        // Direction (-1, 0) rolls the right edge towards the spine.
        mesh.curl(pos, new PointF(-1f, 0f), RADIUS);

        float flatArea = 0, foldedArea = 0, minFoldedX = Float.MAX_VALUE;
        int onCylinder = 0;
        for (float[][] t : draw(mesh)) {
            if (allZ(t, 0)) {
                flatArea += area(t);
            } else if (allZ(t, 2 * RADIUS)) {
                foldedArea += area(t);
            }
            for (float[] v : t) {
                // Flat vertices lie on or before the line; cylinder vertices satisfy (x - pos.x)^2
                // + (z - R)^2 = R^2, a circle touching the page at the line and reaching z = 2R.
                if (v[2] < EPS) {
                    assertTrue("flat only in front of the curl line", v[0] <= pos.x + EPS);
                } else if (v[2] < 2 * RADIUS - EPS) {
                    onCylinder++;
                    assertTrue(v[0] >= pos.x - EPS);
                    double dx = v[0] - pos.x, dz = v[2] - RADIUS;
                    assertEquals(RADIUS, Math.sqrt(dx * dx + dz * dz), EPS);
                } else {
                    assertEquals(2 * RADIUS, v[2], EPS);
                    minFoldedX = Math.min(minFoldedX, v[0]);
                }
            }
        }
        assertTrue(onCylinder > 0);
        // In front of the line the page keeps its front up; the folded part shows its back.
        assertEquals(pos.x, flatArea, EPS);
        // The page height is 1, so the flat area is pos.x ≈ 0.571. The remaining 0.429 less pi * R
        // leaves ≈ 0.271 folded, counted negative because it shows its back.
        assertEquals(-(1 - pos.x - Math.PI * RADIUS), foldedArea, EPS);
        // The page edge ends under the pointer.
        assertEquals(pointerX, minFoldedX, EPS);
    }

    @Test
    public void radiusZeroFoldsSharplyAcrossTheLine() {
        CurlMesh mesh = mesh(new RectF(0f, 1f, 1f, 0f), false);
        // With radius 0 there is no cylinder, so everything stays at z = 0.
        mesh.curl(new PointF(0.6f, 0.5f), new PointF(-1f, 0f), 0);

        float sum = 0, minFoldedX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        for (float[][] t : draw(mesh)) {
            assertTrue(allZ(t, 0));
            sum += area(t);
            for (float[] v : t) {
                maxX = Math.max(maxX, v[0]);
                // A negative area marks the mirrored triangles, and only their x values bound the
                // folded edge.
                if (area(t) < 0) {
                    minFoldedX = Math.min(minFoldedX, v[0]);
                }
            }
        }
        // 0.6 stays front up, 0.4 is mirrored onto 0.2..0.6 back up.
        assertEquals(0.6f - 0.4f, sum, EPS);
        assertEquals(0.2f, minFoldedX, EPS);
        // The mirrored part ends at the line too, so nothing is drawn past 0.6.
        assertEquals(0.6f, maxX, EPS);
    }

    @Test
    public void flippedMeshCurlsTheOtherWayAndDrawsItsFoldOnTop() {
        CurlMesh mesh = mesh(new RectF(-1f, 1f, 0f, 0f), true);
        float pointerX = -0.3f;
        // The mirror of the right-page case: dist 0.7 and sign -1 put pos.x at -0.3 - 0.271 ≈
        // -0.571.
        PointF pos = curlPos(-1f, pointerX, RADIUS);
        mesh.curl(pos, new PointF(1f, 0f), RADIUS);

        float flatArea = 0, foldedArea = 0, maxFoldedX = -Float.MAX_VALUE;
        for (float[][] t : draw(mesh)) {
            if (allZ(t, 0)) {
                flatArea += area(t);
                for (float[] v : t) {
                    // The flat part runs from the curl line to the spine at 0.
                    assertTrue(v[0] >= pos.x - EPS);
                }
            } else if (allZ(t, 2 * RADIUS)) {
                foldedArea += area(t);
                for (float[] v : t) {
                    maxFoldedX = Math.max(maxFoldedX, v[0]);
                }
            }
        }
        // Flat, the turned page shows its back; the fold shows its front.
        assertEquals(-(0 - pos.x), flatArea, EPS);
        // The ≈ 0.429 beyond the line less pi * R ≈ 0.157 gives ≈ 0.271, positive because the fold
        // shows its front.
        assertEquals(pos.x + 1 - Math.PI * RADIUS, foldedArea, EPS);
        assertEquals(pointerX, maxFoldedX, EPS);
        // Back faces (the flat part) first, so the front of the fold covers them.
        assertEquals(GL10.GL_FRONT, mGl.draws.get(0).culled);
        assertEquals(GL10.GL_BACK, mGl.draws.get(1).culled);
    }
}
