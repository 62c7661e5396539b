package cache;

public final class ResourceHolder {
    public final androidx.core.content.res.a_2 resources;

    /**
     * Only keeps the given reference. Nothing is checked here.
     */
    public ResourceHolder(androidx.core.content.res.a_2 resources) {
        this.resources = resources;
    }
}
