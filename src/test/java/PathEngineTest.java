import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Routing: PathFinder's A* over the tile map (16 x 8 pixel tiles, 0 walkable) and the waypoint
 * graph route PlayerController.rebuildPath takes through GameUiHelper.findShortestPath.
 */
public class PathEngineTest {

    /** Rows of the map, '#' blocked. */
    private static void map(String... rows) {
        // Cells are row-major with the width of the first row. Every row is assumed to be that
        // long.
        byte[] cells = new byte[rows.length * rows[0].length()];
        for (int y = 0; y < rows.length; ++y) {
            for (int x = 0; x < rows[y].length(); ++x) {
                cells[y * rows[0].length() + x] = (byte) (rows[y].charAt(x) == '#' ? 1 : 0);
            }
        }
        // Width and height are passed as single bytes.
        PathFinder.setMap(cells, new byte[] {(byte) rows[0].length(), (byte) rows.length});
    }

    /** Centre of tile (x, y) as findPath returns it. */
    private static int[] tile(int x, int y) {
        // Coordinates come back with 8 fraction bits. For example, tile(2, 3) is (40 << 8, 28 <<
        // 8) = (10240, 7168).
        return new int[] {(x * 16 + 8) << 8, (y * 8 + 4) << 8};
    }

    private static int[][] route(int fromX, int fromY, int toX, int toY) {
        return PathFinder.findPath(fromX * 16 + 8, fromY * 8 + 4, toX * 16 + 8, toY * 8 + 4);
    }

    @After
    public void noPlayer() {
        // Player and waypoints are statics. Clearing them stops a later test from routing through
        // this graph.
        GameState3.player = null;
        GameState3.waypoints = null;
    }

    @Test
    public void tileRouteGoesThroughTheGapInTheWall() {
        map("..#..",
            "..#..",
            "..#..",
            ".....");
        int[][] path = route(0, 0, 4, 0);
        assertArrayEquals(tile(0, 0), path[0]);
        assertArrayEquals(tile(4, 0), path[path.length - 1]);
        boolean throughGap = false;
        for (int i = 1; i < path.length; ++i) {
            int dx = Math.abs(path[i][0] - path[i - 1][0]) >> 8;
            int dy = Math.abs(path[i][1] - path[i - 1][1]) >> 8;
            // Each step moves at most one tile on each axis, diagonals included, and never stays
            // in place.
            assertTrue("step " + i, dx <= 16 && dy <= 8 && dx + dy > 0);
            // Row 3 is the only one open at column 2, so any route has to pass tile (2, 3).
            throughGap |= path[i][0] == tile(2, 3)[0] && path[i][1] == tile(2, 3)[1];
        }
        assertTrue(throughGap);
    }

    @Test
    public void tileSearchFailuresAreCodedAndABlockedGoalMovesToANeighbour() {
        map("..#..",
            "..#..",
            "..#..");
        assertEquals(-3, route(0, 0, 4, 0)[0][0]); // no way across
        assertEquals(-2, route(2, 1, 4, 0)[0][0]); // start in the wall
        int[][] path = route(0, 1, 2, 1); // goal in the wall: the tile above it is blocked, below too
        // The goal tile (2, 1) is blocked, as are (2, 0) and (2, 2). The route ends instead on the
        // open neighbour to the left.
        assertArrayEquals(tile(1, 1), path[path.length - 1]);
        map("...",
            ".##",
            ".##");
        // Goal (2, 2) and its neighbours (1, 1), (2, 1) and (1, 2) are all blocked.
        assertEquals(-1, route(0, 0, 2, 2)[0][0]); // goal and its neighbours blocked
    }

    /** Waypoint graph: {id, x, y, neighbours...} in pixels; node 3 has no edges. */
    private static PlayerController walker(int fromX, int fromY, int toX, int toY) {
        // Each entry is {id, x, y, neighbour ids...}. Edges are listed in both directions.
        GameState3.waypoints = new short[][] {{0, 10, 10, 1}, {1, 110, 10, 0, 2}, {2, 110, 110, 1}, {3, 10, 110}};
        PlayerController p = new PlayerController();
        // Positions are stored with 8 fraction bits, matching the path points.
        p.posX = fromX << 8;
        p.posY = fromY << 8;
        p.targetX = toX << 8;
        p.targetY = toY << 8;
        GameState3.player = p;
        p.rebuildPath();
        return p;
    }

    @Test
    public void graphRouteFollowsTheEdgesOrIsBlocked() {
        PlayerController p = walker(10, 10, 110, 110);
        assertFalse(p.pathBlocked);
        assertEquals(4, p.activePath.length); // nodes 0, 1, 2 and the target
        // Node 1 at (110, 10) is the second point, after the start node 0.
        assertArrayEquals(new int[] {110 << 8, 10 << 8}, p.activePath[1]);

        p = walker(10, 110, 110, 110); // from node 3, which has no edges
        assertTrue(p.pathBlocked);
        assertNull(p.activePath);
    }
}
