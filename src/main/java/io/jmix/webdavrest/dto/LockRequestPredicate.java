package io.jmix.webdavrest.dto;

/**
 * The body of a LOCK request: the owner that the client gives, which may be null.
 */
public class LockRequestPredicate {

    protected final String owner;

    public LockRequestPredicate(String owner) {
        this.owner = owner;
    }

    public String getOwner() {
        return owner;
    }
}
