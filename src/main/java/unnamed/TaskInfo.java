/*
 * Pairs a task id, -1 until set, with the task's name.
 */
package unnamed;

public final class TaskInfo {
	/** ID号 */
	public int id;
	/** 任务名称 */
	public String name;
	
	public TaskInfo() {
		id = -1;
	}
}
