package unnamed;

/**
 * The event type is always 21. itemIds and counts are paired by index.
 */
public final class ItemCheckEvent extends ScriptEvent {
    public int[] itemIds;
    public int[] counts;
    public int successEvent;
    public int failureEvent;
    public int objectId;
    
    public ItemCheckEvent(short type, int objectId, int[] itemIds, int[] counts, int successEvent, int failureEvent) {
        super((short) 21);
        this.objectId = objectId;
        this.itemIds = itemIds;
        this.counts = counts;
        this.successEvent = successEvent;
        this.failureEvent = failureEvent;
    }
}
