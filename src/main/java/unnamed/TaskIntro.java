/*
 * Pairs a task id, -1 until set, with its intro text.
 */
package unnamed;

public final class TaskIntro {
	/** ID号 */
	public int id;
	/** 介绍 */
	public String text;
	
	public TaskIntro() {
		id = -1;
	}
}
