package com.melsatra.onecamera;

import java.util.concurrent.CountDownLatch;

/**
 * Lets one thread wait until another has run a task.
 */
public class TaskWaiter {

    private final CountDownLatch mLatch = new CountDownLatch(1);

    public void await() {
        try {
            mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void done() {
        mLatch.countDown();
    }
}
