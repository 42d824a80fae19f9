/*
 * Mutable settings for retries: an attempt count and a wait time.
 */
package com.qualeria.readers.remote;

public interface IRetryStrategy
{
    int getAttemptsNum();

    void setAttemptsNum(int attemptsNum);

    int getWaitTime();

    void setWaitTime(int waitTime);
}
