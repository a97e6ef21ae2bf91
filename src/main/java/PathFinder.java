/**
 * A* search over a tile grid, with all state held in static fields. Calls must not overlap,
 * because each search reuses and clears the shared arrays. Node fields: x and y are the
 * tile, gCost the cost so far, hCost the heuristic, fCost = gCost + hCost, parent the previous node.
 */
final class PathFinder {
    /**
     * Closed set kept as a flat array and scanned linearly by findNode; only the first closedCount
     * slots are meaningful.
     */
    static Node[] closedNodes;
    //close集合大小
    public static int closedCount;
    //open集合大小
    public static int openCount;
    /**
     * Number of slots of pathNodes filled by the last successful search, including one trailing
     * null entry.
     */
    public static int pathCount;
    //open的堆存储结构
    static Node[] openHeap;
    /**
     * Goal-to-start chain of the last found path, used to size the result array.
     */
    static Node[] pathNodes;
    /**
     * Index set by the latest successful findNode call; relaxNeighbor reads it right after
     * searching openHeap so that siftUp starts at the updated node.
     */
    public static int foundIndex;
    /**
     * Nulls only the first nodeCount slots, so Node objects from the previous search are released;
     * the matching count is reset separately by the caller.
     */
    private static void clearNodes(final Node[] nodes,final int nodeCount) {
        for(int i=0; i<nodeCount; ++i) {
            nodes[i]=null;
        }
    }
    //是否为交错格地图, 否则为可斜向移动的方格地图
    private static boolean hexGrid = true;
    /**
     * Tile size in pixels; toTile divides by these values and the path output multiplies by them,
     * so setMap must run before findPath.
     */
    private static byte tileWidth;
    private static byte tileHeight;
    /**
     * Step costs: a horizontal move costs straightCost, a vertical move halfCost, and a diagonal
     * or staggered move parityCost.
     */
    private static byte straightCost;
    private static byte halfCost;
    private static byte parityCost;
    //可通行格子的值
    private static byte passable = (byte)0;
    private static int mapHeight = 0;
    private static int mapWidth = 0;
    /**
     * Goal tile, read by heuristic, so it must be set before any node's hCost is computed.
     */
    private static int goalX;
    private static int goalY;
    /**
     * Output of toTile, overwritten by every call, so callers copy it out before converting
     * another point.
     */
    private static int tileX;
    private static int tileY;
    /**
     * Row-major blocking grid: the cell for tile (x, y) is at y * mapWidth + x.
     */
    private static byte[] walkMap;
    /**
     * Both size bytes are masked with 0xFF, so width and height read as 0..255 rather than
     * negative. straightCost equals tileWidth and halfCost equals tileHeight, matching the pixel
     * distance between neighbouring tile centres.
     */
    public static void setMap(final byte[] blocks, final byte[] size) {
        PathFinder.mapWidth = (0xFF & size[0]);
        PathFinder.mapHeight = (0xFF & size[1]);
        PathFinder.walkMap = blocks;
        //使用方格地图
        PathFinder.hexGrid = false;
        tileWidth = 16;
        tileHeight = 8;
        straightCost = 16;
        halfCost = 8;
        // Diagonal step cost is taken from BaseCanvas.distance applied to the tile width and
        // height.
        parityCost = (byte)BaseCanvas.distance(PathFinder.tileWidth, PathFinder.tileHeight);
    }

    /**
     * Returns the path as pixel pairs shifted left by 8, or a single-element error row: -1 when
     * the goal and all fallback tiles are blocked, -2 when the start is blocked, -3 when the open
     * heap empties, and -4 after 200 expansions.
     */
    public static int[][] findPath(final int mapCoordx, final int yCoord, final int destX, final int destY) {
        // The goal is converted first, because heuristic reads goalX and goalY, and the later
        // toTile call for the start overwrites tileX and tileY.
        toTile(destX, destY);
        //goalX 寻路终点的blockX
        goalX = PathFinder.tileX;
        //goalY 寻路终点的blockY
        goalY = PathFinder.tileY;
        BaseCanvas.log("has pathing!!!!!!!!!!!!!!!!");
        // A blocked goal moves to the first walkable tile in a fixed order. On the square grid the
        // order is up, down, left, right, then the four diagonals; on the staggered grid it is two
        // rows up or down, left or right, one row up or down, then the diagonal on the side given
        // by row parity.
        if (!isWalkable(PathFinder.goalX, PathFinder.goalY)) {
            if (!hexGrid) {
                if (isWalkable(goalX, goalY - 1)) {
                    --goalY;
                }
                else if (isWalkable(goalX, goalY + 1)) {
                    ++goalY;
                }
                else if (isWalkable(goalX - 1, goalY)) {
                    --goalX;
                }
                else if (isWalkable(goalX + 1, goalY)) {
                    ++goalX;
                }
                else if (isWalkable(goalX - 1, goalY - 1)) {
                    --goalX;
                    --goalY;
                }
                else if (isWalkable(goalX - 1, goalY + 1)) {
                    --goalX;
                    ++goalY;
                }
                else if (isWalkable(goalX + 1, goalY - 1)) {
                    ++goalX;
                    --goalY;
                }
                else {
                    if (!isWalkable(goalX + 1, goalY + 1)) {
                        BaseCanvas.log("dest can not arrive");
                        return new int[][] { { -1 } };
                    }
                    ++goalX;
                    ++goalY;
                }
            }
            else if (isWalkable(goalX, goalY - 2)) {
                goalY -= 2;
            }
            else if (isWalkable(goalX, goalY + 2)) {
                goalY += 2;
            }
            else if (isWalkable(goalX - 1, goalY)) {
                --goalX;
            }
            else if (isWalkable(goalX + 1, goalY)) {
                ++goalX;
            }
            else if (isWalkable(goalX, goalY - 1)) {
                --goalY;
            }
            else if (isWalkable(goalX, goalY + 1)) {
                ++goalY;
            }
            else if (goalY % 2 == 0 && isWalkable(goalX - 1, goalY - 1)) {
                --goalX;
                --goalY;
            }
            else if (goalY % 2 == 0 && isWalkable(goalX - 1, goalY + 1)) {
                --goalX;
                ++goalY;
            }
            else if (goalY % 2 != 0 && isWalkable(goalX + 1, goalY - 1)) {
                ++goalX;
                --goalY;
            }
            else {
                if (goalY % 2 == 0 || !isWalkable(goalX + 1, goalY + 1)) {
                    BaseCanvas.log("dest can not arrive");
                    return new int[][] { { -1 } };
                }
                ++goalX;
                ++goalY;
            }
        }
        //定义当前节点
        Node node = new Node();
        //将mapXY转换成blockXY 并且塞进了tileX tileY中
        toTile(mapCoordx, yCoord);
        node.x = PathFinder.tileX;
        node.y = PathFinder.tileY;
        if (!isWalkable(node.x, node.y)) {
            BaseCanvas.log("start can not move");
            return new int[][] { { -2 } };
        }
        // Each array is cleared with its old count before that count is zeroed; reversing the
        // order would leave stale nodes behind.
        clearNodes(closedNodes, closedCount);
        //将close集合置为空
        PathFinder.closedCount = 0;
        //将open集合置为空
        clearNodes(PathFinder.openHeap, openCount);
        // Slot 0 stays null because openHeap is a 1-based binary heap. An openCount of 1 means the
        // heap is empty, and the root is at index 1.
        PathFinder.openHeap[0] = null;
        //置open数量为1
        PathFinder.openCount = 1;
        clearNodes(PathFinder.pathNodes, pathCount);
        PathFinder.pathCount = 0;
        int iloop = 0;
        //起点的g值为0
        node.gCost = 0;
        // Uses the goal set above; the start is the only node that gets no straight-line bonus.
        node.hCost = heuristic(node.x, node.y);
        node.fCost = node.gCost + node.hCost;
        //open集合加入当前起始点
        PathFinder.openHeap[PathFinder.openCount] = node;
        //open数量加1
        PathFinder.openCount++;
        // The start is the heap root, which expandNode relies on, because it pops the root instead
        // of removing current by identity.
        Node current = node;
        //最多搜索200次
        while (iloop++ < 200) {
            //如果open集合为空，没有路径,返回无法到达。
            if (current == null) {
                return new int[][] { { -3 } };
            }
            //如果当前点和终点相同 找到了寻路结果
            if (current.x == PathFinder.goalX && current.y == PathFinder.goalY) {
                //packPathData
                Node step = current;
                // Collects the goal and each ancestor up to the start. The loop exits when step
                // becomes null, and that null is stored too, so pathCount ends up one more than
                // the node count.
                do {
                    PathFinder.pathNodes[PathFinder.pathCount] = step;
                    ++PathFinder.pathCount;
                } while ((step = step.parent) != null);
                PathFinder.pathNodes[PathFinder.pathCount] = step;
                ++PathFinder.pathCount;
                //path
                final int[][] path = new int[pathCount - 1][2];
                node = current;
                int i = PathFinder.pathCount - 2;
                //从终点沿父节点倒序填入路径坐标
                while (i >= 0) {
                    if (hexGrid) {
                        // Odd rows are shifted right by half a tile. Shift binds looser than +, so
                        // the whole pixel sum is multiplied by 256.
                        path[i][0] = (node.x * tileWidth + ((node.y % 2 == 0) ? 0 : (tileWidth / 2)) + tileWidth / 2 << 8);
                        path[i][1] = (node.y * tileHeight + tileHeight << 8);
                        node = node.parent;
                    }
                    else {
                        // Tile centre in pixels, times 256; for tile (3, 2) with 16-by-8 tiles
                        // this gives x = (48 + 8) << 8 = 14336 and y = (16 + 4) << 8 = 5120.
                        path[i][0] = (node.x * tileWidth + (tileWidth >> 1) << 8);
                        path[i][1] = (node.y * tileHeight + (tileHeight >> 1) << 8);
                        node = node.parent;
                    }
                    --i;
                }
                return path;
            }
            //展开当前点的邻居, 并将当前点加入close集合
            expandNode(current);
            //得到动态open集合中最小f的点
            current = peekOpen();
        }
        return new int[][] { { -4 } };
    }

    /**
     * Precondition: node is the current heap root, because popOpen discards the root without
     * checking it. Each walkable neighbour is relaxed, and node is then appended to the closed
     * set.
     */
    private static void expandNode(final Node node) {
        //将当前点出队列
        popOpen();
        //方格地图可以斜向移动
        if (!hexGrid) {
            // Square grid with eight moves: vertical moves cost halfCost, horizontal moves
            // straightCost, and diagonals parityCost.
            if (isWalkable(node.x, node.y - 1)) {
                relaxNeighbor(node, node.x, node.y - 1, halfCost);
            }
            if (isWalkable(node.x, node.y + 1)) {
                relaxNeighbor(node, node.x, node.y + 1, halfCost);
            }
            if (isWalkable(node.x - 1, node.y)) {
                relaxNeighbor(node, node.x - 1, node.y, straightCost);
            }
            if (isWalkable(node.x + 1, node.y)) {
                relaxNeighbor(node, node.x + 1, node.y, straightCost);
            }
            if (isWalkable(node.x - 1, node.y - 1)) {
                relaxNeighbor(node, node.x - 1, node.y - 1, parityCost);
            }
            if (isWalkable(node.x - 1, node.y + 1)) {
                relaxNeighbor(node, node.x - 1, node.y + 1, parityCost);
            }
            if (isWalkable(node.x + 1, node.y - 1)) {
                relaxNeighbor(node, node.x + 1, node.y - 1, parityCost);
            }
            if (isWalkable(node.x + 1, node.y + 1)) {
                relaxNeighbor(node, node.x + 1, node.y + 1, parityCost);
            }
        }
        else {
            // Staggered grid: y ± 2 is the tile directly above or below, and y ± 1 in the same
            // column is one half-offset neighbour.
            if (isWalkable(node.x, node.y - 2)) {
                relaxNeighbor(node, node.x, node.y - 2, halfCost);
            }
            if (isWalkable(node.x, node.y + 2)) {
                relaxNeighbor(node, node.x, node.y + 2, halfCost);
            }
            if (isWalkable(node.x - 1, node.y)) {
                relaxNeighbor(node, node.x - 1, node.y, straightCost);
            }
            if (isWalkable(node.x + 1, node.y)) {
                relaxNeighbor(node, node.x + 1, node.y, straightCost);
            }
            if (isWalkable(node.x, node.y - 1)) {
                relaxNeighbor(node, node.x, node.y - 1, parityCost);
            }
            if (isWalkable(node.x, node.y + 1)) {
                relaxNeighbor(node, node.x, node.y + 1, parityCost);
            }
            // The other half-offset neighbour is in column x - 1 on even rows and x + 1 on odd
            // rows, because odd rows sit half a tile to the right.
            if (node.y % 2 == 0) {
                if (isWalkable(node.x - 1, node.y - 1)) {
                    relaxNeighbor(node, node.x - 1, node.y - 1, parityCost);
                }
                if (isWalkable(node.x - 1, node.y + 1)) {
                    relaxNeighbor(node, node.x - 1, node.y + 1, parityCost);
                }
            }
            else {
                if (isWalkable(node.x + 1, node.y - 1)) {
                    relaxNeighbor(node, node.x + 1, node.y - 1, parityCost);
                }
                if (isWalkable(node.x + 1, node.y + 1)) {
                    relaxNeighbor(node, node.x + 1, node.y + 1, parityCost);
                }
            }
        }
        //将当前点加入到close集合
        PathFinder.closedNodes[PathFinder.closedCount] = node;
        ++PathFinder.closedCount;
    }

    private static void removeNode(final Node[] nodes, final int count, final int index) {
        nodes[index] = null;
        for (int i = index; i < count - 2; ++i) {
            nodes[i] = nodes[i + 1];
        }
    }

    /**
     * Closed tiles are ignored. A tile already open is re-parented only when the new g is strictly
     * lower; an unseen tile becomes a new open node.
     */
    private static void relaxNeighbor(final Node current, final int x, final int y, final int cost) {
        Node neighbor = null;
        //g+newGinternal
        final int newG = current.gCost + cost;
        //不在close集合中
        if ((neighbor = findNode(closedNodes, closedCount, x, y)) == null) {
            // This must be the last findNode call before siftUp, because it sets foundIndex to the
            // matched heap slot.
            if ((neighbor = findNode(openHeap, openCount, x, y)) != null) {
                //如果在open里面找到了点 而且当前点到达新点的总代价较小
                if (neighbor.gCost > newG) {
                    neighbor.parent = current;
                    neighbor.gCost = newG;
                    neighbor.fCost = neighbor.gCost + neighbor.hCost;
                    // A lower g can only lower f, so sifting up is enough to restore heap order.
                    siftUp(foundIndex);
                }
            }
            else {
                //新加入一个open点
                neighbor = new Node();
                neighbor.parent = current;
                neighbor.gCost = newG;
                neighbor.hCost = heuristic(x, y);
                //沿直线前进时减少估价
                if (neighbor.parent != null && neighbor.parent.parent != null && neighbor.parent.parent.x - neighbor.parent.x == neighbor.parent.x - x && neighbor.parent.parent.y - neighbor.parent.y == neighbor.parent.y - y) {
                    // Straight-line bonus: for grandparent (1,1), parent (2,1) and new tile (3,1),
                    // both differences match (-1 == -1 and 0 == 0), so hCost drops by halfCost to
                    // favour continuing straight.
                    neighbor.hCost -= PathFinder.halfCost;
                }
                neighbor.fCost = neighbor.gCost + neighbor.hCost;
                neighbor.x = x;
                neighbor.y = y;
                //将该点加入到open中
                pushOpen(neighbor);
            }
        }
    }

    /**
     * Linear scan that skips null slots, such as heap slot 0. On a match it also records the slot
     * in foundIndex.
     */
    private static Node findNode(final Node[] nodes, final int count, final int x, final int y) {
        for (int i = 0; i < count; ++i) {
            final Node node = nodes[i];
            if (node != null && node.x == x && node.y == y) {
                foundIndex = i;
                return node;
            }
        }
        return null;
    }
    //得到open集合中f最小的点
    private static Node peekOpen() {
        Node node = null;
        // Returns null when the heap is empty, which findPath reports as -3.
        if (PathFinder.openCount > 1) {
            node = PathFinder.openHeap[1];
        }
        return node;
    }

    /**
     * Square grid example: from (2,3) to goal (5,1), 3 * 16 + 2 * 8 = 64. On the staggered grid an
     * even row difference uses the same shape with half the row count, and the odd branch also
     * adds parityCost.
     */
    private static int heuristic(final int x, final int y) {
        if (hexGrid) {
            return ((goalY - y) % 2 == 0) ? (Math.abs(goalX - x) * straightCost + Math.abs(goalY - y) / 2 * halfCost) : ((Math.abs(goalX - x) - Math.abs(goalX - x) % 2 == 0 ? 0 : 1) * straightCost + Math.abs(goalY - y) / 2 * halfCost + parityCost);
        }
        return Math.abs(goalX - x) * straightCost + Math.abs(goalY - y) * halfCost;
    }

    /**
     * On the square grid the pixel coordinates are simply divided, so (40, 20) maps to tile (2, 2)
     * with 16-by-8 tiles.
     */
    private static void toTile(final int mapCoordx, final int yCoord) {
        if (!hexGrid) {
            PathFinder.tileX = mapCoordx / tileWidth;
            PathFinder.tileY = yCoord / tileHeight;
            return;
        }
        // Parity comes from the raw row, before any corner correction moves the point up a row.
        final boolean evenRow = yCoord / tileHeight % 2 == 0;
        //奇数行向右偏移半格
        final int offsetX = evenRow ? 0 : (PathFinder.tileWidth / 2);
        int row = yCoord / PathFinder.tileHeight;
        int column = (mapCoordx - offsetX) / PathFinder.tileWidth;
        final int remX = (mapCoordx - offsetX) % PathFinder.tileWidth;
        final int remY = yCoord % PathFinder.tileHeight;

		/*
		 * Check if on a corner of a different hex
		 */
        //落在格子左上角或右上角时, 归到上一行的格子
        if (remX < PathFinder.tileWidth / 2 && 2 * remY < PathFinder.tileWidth / 2 - remX) {
            // A point in a top corner of the rectangle belongs to the tile in the row above.
            --row;
            if (evenRow) {
                --column;
            }
        }
        else if (remX > PathFinder.tileWidth / 2 && 2 * remY < remX - PathFinder.tileWidth / 2) {
            // Example with 16-by-8 tiles: (20, 9) gives row 1 (odd), column 0, remX 12 and remY 1.
            // Since 2 < 12 - 8, the row becomes 0 and the column 1.
            --row;
            if (!evenRow) {
                ++column;
            }
        }
        PathFinder.tileX = column;
        PathFinder.tileY = row;
    }

    /**
     * The bounds tests come first, so the array is indexed only inside the map; off-map tiles
     * count as blocked, and the neighbour checks need no separate range test.
     */
    private static final boolean isWalkable(final int x, final int y) {
        return x >= 0 && x < PathFinder.mapWidth && y >= 0 && y < PathFinder.mapHeight && PathFinder.walkMap[y * PathFinder.mapWidth + x] == PathFinder.passable;
    }

    /**
     * Appends at openCount and swaps toward the root while the child's f is strictly smaller than
     * its parent's, stopping before index 0.
     */
    private static void pushOpen(final Node node) {
        PathFinder.openHeap[PathFinder.openCount] = node;
        ++PathFinder.openCount;
        int index;
        for (int i = PathFinder.openCount - 1; (index = i >> 1) != 0; i = index) {
            final Node child = PathFinder.openHeap[i];
            final Node parentNode = PathFinder.openHeap[index];
            if (child.fCost >= parentNode.fCost) {
                break;
            }
            PathFinder.openHeap[index] = child;
            PathFinder.openHeap[i] = parentNode;
        }
    }

    /**
     * Moves the last element to the root and sifts it down, always swapping with the smaller
     * child; on equal f the left child is chosen.
     */
    private static Node popOpen() {
        if (PathFinder.openCount <= 1) {
            return null;
        }
        final Node root = PathFinder.openHeap[1];
        PathFinder.openHeap[1] = PathFinder.openHeap[PathFinder.openCount - 1];
        // With index = count - 1 the shift loop does not run, so this only nulls the slot just
        // copied to the root.
        removeNode(PathFinder.openHeap, PathFinder.openCount, PathFinder.openCount - 1);
        --PathFinder.openCount;
        int i = 1;

        while (true) {
            final int openCount = PathFinder.openCount;
            // Children of slot i are 2i and 2i + 1 in the 1-based layout.
            final int leftChild = i << 1;
            final int rightChild = (i << 1) + 1;
            if (leftChild >= openCount) {
                break;
            }
            // Only a left child exists, so the node is compared with that child alone.
            if (leftChild == openCount - 1) {
                final Node node = PathFinder.openHeap[i];
                final Node leftNode = PathFinder.openHeap[leftChild];
                if (node.fCost <= leftNode.fCost) {
                    break;
                }
                PathFinder.openHeap[leftChild] = node;
                PathFinder.openHeap[i] = leftNode;
                i = leftChild;
            }
            else {
                if (rightChild >= openCount) {
                    continue;
                }
                final Node rightNode = PathFinder.openHeap[rightChild];
                final Node leftNode = PathFinder.openHeap[leftChild];
                final Node node = PathFinder.openHeap[i];
                if (leftNode.fCost <= rightNode.fCost) {
                    if (node.fCost <= leftNode.fCost) {
                        break;
                    }
                    PathFinder.openHeap[leftChild] = node;
                    PathFinder.openHeap[i] = leftNode;
                    i = leftChild;
                }
                else {
                    if (node.fCost <= rightNode.fCost) {
                        break;
                    }
                    PathFinder.openHeap[rightChild] = node;
                    PathFinder.openHeap[i] = rightNode;
                    i = rightChild;
                }
            }
        }
        return root;
    }

    /**
     * The parent == 0 test comes first, so the null sentinel at slot 0 is never dereferenced.
     */
    private static void siftUp(int index) {
        while (true) {
            //将索引向上移
            final int parent = index >> 1;
            //索引处的点
            final Node node = PathFinder.openHeap[index];
            //上一个索引处的点
            final Node parentNode = PathFinder.openHeap[parent];
            //到达根节点或者f值不再更小时停止
            if (parent == 0 || node.fCost >= parentNode.fCost) {
                break;
            }
            //交换本点和上一个点
            PathFinder.openHeap[parent] = node;
            PathFinder.openHeap[index] = parentNode;
            //更新下标
            index = parent;
        }
    }

    static {
        // Fixed capacities: up to 800 closed nodes, 799 open nodes (slot 0 unused) and 400 path
        // entries per search.
        PathFinder.closedNodes = new Node[800];
        PathFinder.closedCount = 0;
        PathFinder.openCount = 0;
        PathFinder.pathCount = 0;
        PathFinder.openHeap = new Node[800];
        PathFinder.pathNodes = new Node[400];
    }
}
