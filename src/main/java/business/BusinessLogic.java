/*
 * Subclasses put the work in doWork; execute only delegates to it and passes the code back
 * unchanged.
 */
package business;

/**
 * Base of one unit of push work: the service that received the push (requester) and the push
 * payload. execute runs doWork and returns its result code.
 */
public abstract class BusinessLogic {
    /**
     * Both are kept as Object, so subclasses cast them to the types they expect.
     */
    public final Object requester;
    public final Object payload;

    public BusinessLogic(Object requester, Object payload) {
        this.requester = requester;
        this.payload = payload;
    }

    public abstract int doWork();

    public int execute() {
        return doWork();
    }
}
