/*
 * Runs a set of frame animations on a worker thread, feeding each a progress value between 0 and 1
 * every frame. start flags any current task to stop and queues a new AnimationTask on a
 * single-thread executor. So only one task runs at a time, and a new one begins only after the
 * previous run() returns. Each pass takes progress from the clock over duration ms, or from an
 * AnimationInputListener when one is set. It then notifies the AnimationListener and pushes the
 * value to every registered IFrameAnimation while holding the list lock, so the list can be
 * changed from other threads.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class Animator {
    protected long duration;
    protected AnimationListener listener;
    protected AnimationInputListener inputListener;
    protected List<IFrameAnimation> frameAnimations = new ArrayList<>();
    protected AnimationTask task;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Animator(long duration) {
        this.duration = duration;
    }

    /**
     * One run of the animation. repeatCount counts the passes left, and -1 repeats until stopped.
     * finished receives a permit when run() ends, and stopAndWait waits on that permit.
     */
    class AnimationTask implements Runnable {
        protected int repeatCount;
        protected long lastTime;
        /**
         * volatile so that a stop() from another thread is seen by the loop on the worker thread.
         */
        protected volatile boolean stopped;
        protected long startDelay;
        protected Semaphore finished = new Semaphore(0);

        public AnimationTask(int repeatCount, long startDelay) {
            this.repeatCount = repeatCount;
            this.startDelay = startDelay;
        }

        public void stop() {
            stopped = true;
        }

        /**
         * Blocks the caller until run() releases finished in its finally block. If the waiting
         * thread is interrupted, it returns early with the interrupt flag restored.
         */
        public void stopAndWait() {
            stopped = true;
            try {
                finished.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            try {
                // The delay comes before onAnimationStart. A stop during the delay is seen at the
                // first loop check, so the pass exits without sending any frames.
                Thread.sleep(startDelay);
                if (listener != null) {
                    listener.onAnimationStart(Animator.this);
                }
                // Example: repeatCount 2 gives two passes (2 to 1, then 1 to 0), 0 gives none, and
                // -1 is never decremented.
                while (repeatCount > 0 || repeatCount == -1) {
                    if (repeatCount > 0) {
                        repeatCount -= 1;
                    }

                    lastTime = System.currentTimeMillis();
                    if (stopped) {
                        break;
                    }

                    // A pass ends once more than duration ms have elapsed. Driven by the clock, it
                    // then sends a last frame at exactly 1, so the animations reach their targets.
                    while (System.currentTimeMillis() - lastTime <= duration) {
                        double input;
                        if (Animator.this.inputListener != null) {
                            input = Animator.this.inputListener.getInput();
                        } else {
                            // Example: with duration 1000 and 400 ms elapsed, input is 0.4. Values
                            // from the input listener are clamped to [0, 1] the same way below.
                            input = 1.0f * (System.currentTimeMillis() - lastTime) / duration;
                        }
                        if (input > 1) {
                            input = 1f;
                        }
                        if (input < 0) {
                            input = 0f;
                        }
                        // Checked after the input is computed and before any notification, so no
                        // progress frame goes out once a stop is requested.
                        if (stopped) {
                            break;
                        }
                        if (listener != null) {
                            listener.onAnimationProgress(Animator.this, input);
                        }

                        applyTransformation(input);
                        // Gives about 60 frames per second. The sleep is also where an interrupt
                        // can land, and an interrupt ends the whole task, not just the pass.
                        Thread.sleep(16L);
                    }
                    if (stopped) {
                        break;
                    }
                    // With an input listener no final frame is forced, so the value it last
                    // returned stays as the end state.
                    if (Animator.this.inputListener == null) {
                        if (listener != null) {
                            listener.onAnimationProgress(Animator.this, 1);
                        }
                        applyTransformation(1);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Released before onAnimationEnd, so a thread in stopAndWait may resume while the
                // end callback is still running. isStop is true only if a stop was requested.
                finished.release();
                if (listener != null) {
                    listener.onAnimationEnd(Animator.this, stopped);
                }
            }
        }
    }

    /**
     * Called from the worker thread each frame. Holding the list lock makes add, set and clear
     * calls from other threads wait until the whole frame has been applied.
     */
    public void applyTransformation(double input) {
        synchronized (frameAnimations) {
            for (IFrameAnimation frameAnimation : frameAnimations) {
                frameAnimation.update(input);
            }
        }
    }

    public interface AnimationListener {
        void onAnimationStart(Animator animation);

        void onAnimationProgress(Animator animation, double progress);

        void onAnimationEnd(Animator animation, boolean isStop);
    }

    public interface AnimationInputListener {
        double getInput();
    }

    public AnimationListener getAnimationListener() {
        return listener;
    }

    public long getDuration() {
        return duration;
    }

    public void setAnimationListener(AnimationListener animationListener) {
        listener = animationListener;
    }

    public void setAnimationInputListener(AnimationInputListener animationInputListener) {
        inputListener = animationInputListener;
    }

    public void addFrameAnimation(IFrameAnimation frameAnimation) {
        synchronized (frameAnimations) {
            frameAnimations.add(frameAnimation);
        }
    }

    public void setFrameAnimations(List<IFrameAnimation> animations) {
        synchronized (frameAnimations) {
            frameAnimations.clear();
            frameAnimations.addAll(animations);
        }
    }

    public void clearFrameAnimations() {
        synchronized (frameAnimations) {
            frameAnimations.clear();
        }
    }

    public void start() {
        start(1);
    }

    public void start(int loops) {
        start(loops, 0L);
    }

    /**
     * stop() only flags the old task. The new task waits in the executor queue until the old one
     * leaves run(), which can take up to one frame sleep or the rest of the old task's start
     * delay.
     */
    public void start(int loops, long delay) {
        stop();
        task = new AnimationTask(loops, delay);
        executor.execute(task);
    }

    /**
     * Returns at once, and the worker may still be finishing its current frame. stopAndWait blocks
     * until the task has ended.
     */
    public void stop() {
        if (task != null) {
            task.stop();
        }
    }

    public void stopAndWait() {
        if (task != null) {
            task.stopAndWait();
        }
    }
}
