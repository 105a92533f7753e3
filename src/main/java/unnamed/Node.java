/*
 * Stores a grid position, a parent link and three integer cost fields.
 */
package unnamed;

final class Node {

	public int x, y;
	
	public Node parent;
	
	public int gCost,
	hCost,
	fCost;


	public Node(MapLoader map, int x, int y) {
		this.x = x;
		this.y = y;
	}
}
