package unnamed;

/**
 * Always type 30. taskId is the task whose kill counts are compared with required, and
 * monsterIds and required are stored by reference as passed.
 */
public final class KillMonsterEvent extends ScriptEvent {
    public int objectId;
    public int taskId;
    public int successEvent;
    public int failureEvent;
    public int[] monsterIds;
    public int[] required;

    public KillMonsterEvent(short type, int objectId, int taskId, int successEvent, int failureEvent, int[] monsterIds, int[] required) {
        super((short) 30);
        this.objectId = objectId;
        this.taskId = taskId;
        this.successEvent = successEvent;
        this.failureEvent = failureEvent;
        this.monsterIds = monsterIds;
        this.required = required;
    }
}
