/*
 * Runs a loop that calls the owning bar's step every 300 ms until stop clears the running flag.
 * The flag is checked only after each sleep, so stopping can take up to one interval.
 */
package com.talnoro.poc.client.util.ui;

final class ProgressTicker implements Runnable {

    private boolean         running;
    private final ProgressBar owner;

    ProgressTicker(ProgressBar owner) {
        this.owner = owner;
        running = true;
    }

    void stop() {
    	running = false;
    }

    public final void run() {
        while (running) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ie) {
            }
            owner.step();
        }
    }
}
