package unnamed;

import java.util.Vector;

/**
 * A* search over the map tiles. Each tile has two bits in a byte array, one for queued and one for
 * expanded.
 */
public final class PathFinder {
	private final short[] bitMaskA = { (short) 1, (short) 4, (short) 16,
			(short) 64 };
	private final short[] bitMaskB = { (short) 2, (short) 8, (short) 32,
			(short) 128 };
	private static PathFinder instance = null;

	private PathFinder() {
	}

	public static PathFinder getInstance() {
		if (instance == null) {
			instance = new PathFinder();
		}
		return instance;
	}

	/**
	 * Follows parent links from the end node back to the start, inserting each at the front. The
	 * result therefore runs from start to node.
	 */
	private static Vector tracePath(Node node) {
		Vector pathVector = new Vector();
		pathVector.addElement(node);
		for (Node walker = node; walker.parent != null; walker = walker.parent) {
			pathVector.insertElementAt(walker.parent, 0);
		}
		return pathVector;
	}

	/**
	 * cost is the cost so far, estimate the remaining guess and total their sum, which orders the queue.
	 * Once more than limit nodes are popped, the path to the next best node is returned. Returns
	 * null with no map or when the queue runs dry.
	 */
	public final Vector findPath(Node node, Node dest, int limit) {
		if (MapController.getInstance().tileMap == null) {
			return null;
		}
		int mapWidth = MapController.getInstance().tileMap.getCols();
		int mapHeight = MapController.getInstance().tileMap.getRows();
		SortedQueue queue = new SortedQueue();
		// two bits per tile: bitMaskA marks queued, bitMaskB marks closed
		byte[] bitArr = new byte[(mapWidth * mapHeight / 4) + 1];
		node.cost = 0;
		node.estimate = heuristic(node, dest);
		node.total = node.cost + node.estimate;
		node.parent = null;
		queue.insertSorted(node);
		markVisited(bitArr, mapWidth, node.x, node.y, true);
		int step = 0;
		while (queue.size() > 0) {
			if (++step > limit) {
				return tracePath(queue.pop());
			}
			Node current;
			if ((current = queue.pop()).x == dest.x && current.y == dest.y) {
				return tracePath(current);
			}
			markVisited(bitArr, mapWidth, current.x, current.y, false);
			Vector neighbors = getNeighbors(current);
			for (int i = 0; i < neighbors.size(); i++) {
				Node neighbor = (Node) neighbors.elementAt(i);
				// This must use the same formula as markVisited: first argument plus second times
				// mapWidth.
				int bitIndex = neighbor.x + neighbor.y * mapWidth;
				byte byteVal;
				// A tile already queued or expanded is never queued again.
				if (((byteVal = bitArr[bitIndex / 4]) & bitMaskB[bitIndex % 4]) == 0
						&& (byteVal & bitMaskA[bitIndex % 4]) == 0) {
					// A straight step costs 14 and a diagonal step costs 20. The estimate drops by
					// at most 10 and 20 respectively, so it never overestimates.
					neighbor.cost = current.cost
							+ (Math.abs(current.x - neighbor.x) + Math
									.abs(current.y - neighbor.y))
							* (current.x == neighbor.x
									|| current.y == neighbor.y ? 14
									: 10);
					neighbor.estimate = heuristic(neighbor, dest);
					neighbor.total = neighbor.cost + neighbor.estimate;
					neighbor.parent = current;
					queue.insertSorted(neighbor);
					markVisited(bitArr, mapWidth, neighbor.x,
							neighbor.y, true);
				}
			}
		}
		return null;
	}

	private void markVisited(byte[] bitArr, int mapWidth, int col, int row,
			boolean queued) {
		int bitIndex = col + row * mapWidth;
		if (queued) {
			bitArr[bitIndex / 4] = (byte) (bitArr[bitIndex / 4]
					| bitMaskA[bitIndex % 4]);
		} else {
			bitArr[bitIndex / 4] = (byte) (bitArr[bitIndex / 4]
					| bitMaskB[bitIndex % 4]);
		}
	}

	private static int heuristic(Node node, Node dest) {
		return (Math.abs(node.x - dest.x) + Math.abs(node.y - dest.y)) * 10;
	}

	public final Vector getNeighbors(Node node) {
		Vector neighbors = new Vector();
		addNeighbor(neighbors, node, -1, -1);
		addNeighbor(neighbors, node, -1, 0);
		addNeighbor(neighbors, node, -1, 1);
		addNeighbor(neighbors, node, 0, -1);
		addNeighbor(neighbors, node, 0, 1);
		addNeighbor(neighbors, node, 1, -1);
		addNeighbor(neighbors, node, 1, 0);
		addNeighbor(neighbors, node, 1, 1);
		return neighbors;
	}

	private void addNeighbor(Vector neighbors, Node node, int colDelta,
			int rowDelta) {
		int col = node.x;
		int row = node.y;
		col += colDelta;
		row += rowDelta;
		// Only tiles where isBlocked returns false become neighbours.
		if (!MapController.getInstance().isBlocked(col, row)) {
			neighbors.addElement(new Node(col, row));
			return;
		}
	}
}
