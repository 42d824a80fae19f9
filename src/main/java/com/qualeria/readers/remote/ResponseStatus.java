package com.qualeria.readers.remote;

/**
 * ResponseStatus describes the possible statuses of a response.
 */
public enum ResponseStatus
{
    /**
     * Values run 1 to 5 in declaration order. getNumVal exposes them, unlike ordinal(), which
     * starts at 0.
     */
    NOT_CONNECTED(1),
    OK(2),
    LACK_OF_RIGHTS (3),
    TIMEOUT(4),
    ERROR(5);

    private int numVal;

    ResponseStatus(int numVal)
    {
        this.numVal = numVal;
    }

    public int getNumVal()
    {
        return numVal;
    }
}
