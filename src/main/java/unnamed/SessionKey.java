/*
 * Reads the target's view hash once at construction, so the id stays fixed even if the target's
 * hash later changes.
 */
package unnamed;

/**
 * Names the view a load is for. TaskDispatcher keeps the current load of each view under it.
 */
public class SessionKey {

    public final int id;

    public SessionKey(ImageTarget target) {
        this.id = target.getViewHash();
    }

    public int getId() {
        return id;
    }
}
