/*
 * An immutable value object. AdScheduleManager reads its id to check whether the dialog's page is
 * downloaded.
 */
package unnamed;

/**
 * One campaign dialog's show rule: the dialog id, the API-level condition ("x", "<=N", ">=N",
 * "=N"), how many times it may be shown and its show rate in percent.
 */
public class DialogRule {
    private final String id;
    /**
     * Kept as the raw text; nothing here parses or checks it.
     */
    private final String condition;
    private final int maxCount;
    /**
     * A plain int; nothing here checks that it lies between 0 and 100.
     */
    private final int rate;

    public DialogRule(String id, String condition, int maxCount, int rate) {
        this.id = id;
        this.condition = condition;
        this.maxCount = maxCount;
        this.rate = rate;
    }

    public String getId() {
        return id;
    }

    public String getCondition() {
        return condition;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getRate() {
        return rate;
    }
}
