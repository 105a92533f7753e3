/*
 * Tracks tasks in two separate stores. The tasks array, built by loadTasks from taskList.txt,
 * holds the enabled flag used by isEnabled, enable, disable and getEnabledIds. The lowIdTasks and
 * highIdTasks vectors, filled by register, back contains and markDone. countKill raises the kill
 * counters for tasks 102 and 104 only when a task is both enabled and registered, and getTaskIntro
 * shows those counters. reset clears all of this state.
 */
package unnamed;

import java.util.Vector;

public final class Task {
	/** 任务ID */
	public int id;
	/** 完成了该任务 */
	public boolean isDone;
	/** 任务启用中 */
	public boolean isObtained;
	/** 已斩除的猴子和树精数量 */
	public static int[] removedBugCounts = new int[2];
	/** 已斩除的横公鱼和鱼怪数量 */
	public static int[] removedFishCounts = new int[2];

	/** ID小于100的任务  */
	public static Vector lowIdTasks = new Vector();
	/** ID大于等于100的任务 */
	public static Vector highIdTasks = new Vector();
	/** 所有任务 */
	public static Task[] tasks;
	
	private static TaskInfo[] taskInfos;
	private static TaskIntro[] taskIntros;

	public Task(int id) {
		this.id = id;
		this.isDone = false;
		this.isObtained = false;
	}
	/**
	 * 检测任务是否处于启用状态
	 * @param id
	 * @return
	 */
	public static boolean isEnabled(int id) {
		// Returns the flag of the first task with a matching id, or false when no tasks are loaded
		// or none match.
		if (tasks == null || tasks.length <= 0) return false;
		for (int i = 0, len = tasks.length; i < len; i++) {
			if (tasks[i].id == id) {
				return tasks[i].isObtained;
			}
		}
		return false;
	}
	
	/**
	 * 启动该任务
	 * @param id
	 */
	public static void enable(int id) {
		if (tasks == null || tasks.length <= 0) return;
		for (int i = 0, len = tasks.length; i < len; i++) {
			if (tasks[i].id == id) {
				tasks[i].isObtained = true;
				return;
			}
		}
	}
	
	/**
	 * 关闭该任务
	 * @param id
	 */
	public static void disable(int id) {
		if (tasks == null || tasks.length <= 0) return;
		for (int i = 0, len = tasks.length; i < len; i++) {
			if (tasks[i].id == id) {
				tasks[i].isObtained = false;
				return;
			}
		}
	}

	/**
	 * 注册该任务
	 * @param id
	 */
	public static void register(int id) {
		// Negative and already-registered ids are ignored. Ids up to 99 go to lowIdTasks and the
		// rest to highIdTasks; for example, 102 is stored in highIdTasks.
		if (id < 0)
			return;
		if (Task.contains(id))
			return;
		Task task = new Task(id);
		if (id <= 99)
			Task.lowIdTasks.addElement(task);
		else
			Task.highIdTasks.addElement(task);
	}
	/**
	 * 标记任务已完成
	 * @param id
	 */
	public static void markDone(int id) {
		if (id < 0) return;
		// Only registered tasks are searched here, low ids first and then high ids; the tasks
		// array is not touched.
		for (int i = 0, size = Task.lowIdTasks.size(); i < size; i++) {
			Task task = (Task) Task.lowIdTasks.elementAt(i);
			if (task.id == id) {
				task.isDone = true;
				return;
			}
		}

		for (int i = 0, size = Task.highIdTasks.size(); i < size; i++) {
			Task task = (Task) Task.highIdTasks.elementAt(i);
			if (task.id == id) {
				task.isDone = true;
				return;
			}
		}
	}
	/**
	 * 获取所有启用中的任务ID值
	 * @return
	 */
	public static int[] getEnabledIds() {
		if (tasks == null || tasks.length <= 0) return new int[0];
		Vector vector = new Vector();
		for (int i = 0, len = tasks.length; i < len; i++) {
			if (tasks[i].isObtained) {
				// Ids are collected as strings and parsed back, and they keep the order of the
				// tasks array.
				vector.addElement(new StringBuffer().append(tasks[i].id).toString());
			}
		}
		int[] taskIds = new int[vector.size()];
		for (int i = 0; i < taskIds.length; i++) {
			taskIds[i] = Integer.parseInt((String) vector.elementAt(i));
		}
		return taskIds;
	}
	/**
	 * 判断是否拥有该任务
	 * @param id
	 * @return
	 */
	public static boolean contains(int id) {
		// Ids up to 99, including negatives other than -1, are searched only in lowIdTasks; larger
		// ids are searched only in highIdTasks.
		if (id == -1)
			return false;
		if (id <= 99) {
			for (int i = 0, size = Task.lowIdTasks.size(); i < size; i++) {
				Task task = (Task) Task.lowIdTasks.elementAt(i);
				if (task.id == id)
					return true;
			}
		} else {
			for (int i = 0, size = Task.highIdTasks.size(); i < size; i++) {
				Task task = (Task) Task.highIdTasks.elementAt(i);
				if (task.id == id)
					return true;
			}
		}
		return false;
	}
	/**
	 * 杀死怪物时统计数量（用于任务102和任务104）
	 * @param monster
	 */
	public static void countKill(Monster monster) {
		//任务102处于激活状态，统计猴子和树精的数量
		if (Task.isEnabled(102) && Task.contains(102)) {
			// Kind 111 counts as a monkey and 113 as a tree spirit, while 115 and 117 feed the
			// fish counters below.
			if (monster.kind == 111) {
				//猴子
				removedBugCounts[0] ++;
			}else if (monster.kind == 113) {
				//树精
				removedBugCounts[1] ++;
			}
		}
		//任务104处于激活状态，统计横公鱼和鱼怪的数量
		if (Task.isEnabled(104) && Task.contains(104)) {
			if (monster.kind == 115) {
				//横公鱼
				removedFishCounts[0] ++;
			}else if (monster.kind == 117) {
				//鱼怪
				removedFishCounts[1] ++;
			}
		}
	}

	public static void loadTasks() {
		// The count comes from the "@count" marker up to CRLF. If it is missing or empty, the
		// method returns and the earlier tables remain.
		String text = GameUtil.readResourceText("/provide/taskList.txt");
		String textData = GameUtil.findValueBetween(text, "@count", "\r\n");
		if (textData == null || textData.equals("")) return;
		int count = Integer.parseInt(textData);
		Task.taskInfos = new TaskInfo[count];
		Task.tasks = new Task[count];
		String name = "";
		int id = 0;
		int lineStart = 0;
		int lineEnd = 0;
		for (int i = 0; i < count; i++) {
			// Each search starts at the previous line end, so entries are read once each, in file
			// order. A final entry without CRLF gives lineEnd -1, and the substring then throws.
			lineStart = text.indexOf("@task|", lineEnd);
			lineEnd = text.indexOf("\r\n", lineStart);
			// Skipping the first character removes the marker's "@", so the "@id" and "@name"
			// lookups cannot match the entry marker itself.
			textData = text.substring(lineStart + 1, lineEnd);
			id = Integer.parseInt(GameUtil.findValueBetween(textData, "@id", "|"));
			name = GameUtil.findValueBetween(textData, "@name", "|");
			// Fresh Task objects start not obtained, so reloading clears every enabled flag.
			Task.tasks[i] = new Task(id);
			Task.taskInfos[i] = new TaskInfo();
			Task.taskInfos[i].id = id;
			Task.taskInfos[i].name = name;
		}
	}
	
	/**
	 * 读取任务名称
	 * @param id 任务ID
	 * @return
	 */
	public static String getTaskName(int id) {
		// Returns "" when no names are loaded or the id is not found.
		if (Task.taskInfos == null || Task.taskInfos.length <= 0) return "";
		for (int i = 0, len = Task.taskInfos.length; i < len; i++) {
			if (Task.taskInfos[i].id == id) {
				return Task.taskInfos[i].name;
			}
		}
		return "";
	}

	public static void loadTaskIntros() {
		String text = GameUtil.readResourceText("/provide/taskIntro.txt");
		String textData = GameUtil.findValueBetween(text, "@count", "\r\n");
		if (textData == null || textData.equals("")) return;
		int count = Integer.parseInt(textData);
		Task.taskIntros = new TaskIntro[count];
		String intro = "";
		int id = 0;
		int lineStart = 0;
		int lineEnd = 0;
		for (int i = 0; i < count; i++) {
			lineStart = text.indexOf("@intro|", lineEnd);
			lineEnd = text.indexOf("\r\n", lineStart);
			// Dropping the leading "@" matters here because the intro value is looked up with the
			// same "@intro" key as the entry marker.
			textData = text.substring(lineStart + 1, lineEnd);
			id = Integer.parseInt(GameUtil.findValueBetween(textData, "@id", "|"));
			intro = GameUtil.findValueBetween(textData, "@intro", "|");
			Task.taskIntros[i] = new TaskIntro();
			Task.taskIntros[i].id = id;
			Task.taskIntros[i].text = intro;
		}
	}
	/**
	 * 读取任务介绍
	 * @param id 任务ID
	 * @return
	 */
	public static String getTaskIntro(int id) {
		if (Task.taskIntros == null || Task.taskIntros.length <= 0) return "";
		String intro = "";
		int index = -1;
		for (int i = 0, len = Task.taskIntros.length; i < len; i++) {
			if (Task.taskIntros[i].id == id) {
				index = i;
				break;
			}
		}
		// Tasks 102 and 104 get their live counters appended. For example, counts 3 and 1 for task
		// 102 add "$（猴子已斩除3个,树精已斩除1个）/".
		if (index >= 0) {
			intro = Task.taskIntros[index].text;
			//已斩除猴子和树精的数量
			if (id == 102) {
				intro = new StringBuffer(String.valueOf(intro)).append("$（猴子已斩除")
						.append(Task.removedBugCounts[0]).append("个,树精已斩除").append(Task.removedBugCounts[1]).append("个）/").toString();
			}
			//已斩除横公鱼和鱼怪的数量
			else if (id == 104) {
				intro = new StringBuffer(String.valueOf(intro)).append("$（横公鱼已斩除")
						.append(Task.removedFishCounts[0]).append("只,鱼怪已斩除").append(Task.removedFishCounts[1]).append("只）/").toString();
			}
		}
		return intro;
	}

	public static void reset() {
		// Counters are zeroed in place, while the info tables, the tasks array and both registries
		// are emptied.
		if (Task.removedBugCounts != null) {
			Task.removedBugCounts[0] = 0;
			Task.removedBugCounts[1] = 0;
		}
		if (Task.removedFishCounts != null) {
			Task.removedFishCounts[0] = 0;
			Task.removedFishCounts[1] = 0;
		}
		Task.taskInfos = null;
		Task.taskIntros = null;
		Task.tasks = null;
		Task.lowIdTasks.removeAllElements();
		Task.highIdTasks.removeAllElements();		
	}
}
