// Stand-in for the game's server, for running and testing the client on this machine.
// WorldMap is the one small map the stand-in serves: a walled field with a few blocks in it,
// drawn with tile sprite 0 (the tile the client ships in pack /17), and its -201 encoding.
package standin;

final class WorldMap {
    /** The tile sprite id in the map header; the client looks it up in /15 record 7 (tileSpriteIds). */
    static final int TILE_SPRITE = 0;

    final String name;
    /** Collision grid: cols x rows cells of 16 x 8 px (map = cols*16 x (rows+1)*8 px). */
    final int cols;
    final int rows;
    final byte[] collision;
    final int startX;
    final int startY;
    /** Its NPCs, monsters, object, ground items and the roles in it. */
    final World world;

    WorldMap(String name, int cols, int rows) {
        this.name = name;
        this.cols = cols;
        this.rows = rows;
        collision = new byte[cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                boolean wall = r < 2 || c < 2 || r >= rows - 2 || c >= cols - 2;
                boolean block = r % 20 == 10 && c % 10 >= 4 && c % 10 <= 6;
                collision[r * cols + c] = (byte) (wall || block ? 1 : 0);
            }
        }
        startX = cols / 2 * 16 + 8;
        startY = rows / 2 * 8 + 4;
        world = new World(this);
    }

    /** True for a pixel position on a free cell. */
    boolean free(int x, int y) {
        int c = x / 16;
        int r = y / 8;
        return x >= 0 && y >= 0 && c < cols && r < rows && collision[r * cols + c] == 0;
    }

    /**
     * The -201 payload (PacketHandler.parsePacket / readLevelData / readSceneData):
     * byte z = 1 (the body deflated, as the client inflates it), blob body; body = byte mapMode 0, u16 layers 1,
     * {u16 1 tile id, s16 tile sprite id, byte layer cols, byte layer rows, blob layer data,
     * blob layer tiles}, byte cols, byte rows, blob collision, byte mapType 0, u16 units 0,
     * u16 portals 0, u16 counters 0, blob waypoints (a short[][] with no rows in the
     * BaseCanvas.deserialize encoding), byte flag 0.
     */
    byte[] encode() {
        // The drawn layer has cells of 32 x 8 px (Button.initTileLayer for mapType 0) and covers
        // the map. A cell's value is the module of the tile sprite it shows (the client's /17
        // tile sprite: 1 wall, 0 and 2 two shades of ground in squares of 64 px); a cell over a
        // blocked collision cell is a wall. The second blob holds the draw flags: none.
        int layerCols = (cols * 16 + 31) / 32;
        int layerRows = rows + 1;
        byte[] layer = new byte[layerCols * layerRows];
        for (int r = 0; r < layerRows; r++) {
            for (int c = 0; c < layerCols; c++) {
                boolean wall = !free(c * 32, r * 8) || !free(c * 32 + 16, r * 8);
                layer[r * layerCols + c] = (byte) (wall ? 1 : (c / 2 + r / 8) % 2 * 2);
            }
        }
        byte[] waypoints = new Out().b(2).s16(0).bytes();
        Out body = new Out().b(0).s16(1);
        body.s16(1).s16(TILE_SPRITE).b(layerCols).b(layerRows).blob(layer).blob(new byte[layer.length]);
        body.b(cols).b(rows).blob(collision).b(0).s16(0).s16(0).s16(0).blob(waypoints).b(0);
        return new Out().b(1).blob(ResourceRecords.deflate(body.bytes())).bytes();
    }
}
