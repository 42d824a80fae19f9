/*
 * Plain holder for an attempt count and a wait time, whose setters overwrite them without any
 * check.
 */
package com.qualeria.readers.remote;

public class RetryStrategy extends BaseRetryStrategy
{
    private int attemptsNum;
    private int waitTime;

    public RetryStrategy(int attemptsNum, int waitTime)
    {
        this.attemptsNum = attemptsNum;
        this.waitTime = waitTime;
    }

    public RetryStrategy()
    {
        // Defaults to one attempt and a wait time of 2, in whatever unit callers apply.
        this(1, 2);
    }

    @Override
    public int getAttemptsNum()
    {
        return this.attemptsNum;
    }

    @Override
    public void setAttemptsNum(int attemptsNum)
    {
        this.attemptsNum = attemptsNum;
    }

    @Override
    public int getWaitTime()
    {
        return this.waitTime;
    }

    @Override
    public void setWaitTime(int waitTime)
    {
        this.waitTime = waitTime;
    }
}
