package com.talnoro.poc.client.util.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressBarTest {

    @Test
    public void anUnknownMaximumAnimatesAgainAfterAKnownOne() throws Exception {
        ProgressBar bar = new ProgressBar("Download", -1, 0);
        bar.setMax(50);
        bar.setMax(-1);
        Thread.sleep(1500);
        int progress = bar.progress;
        bar.reset();
        // the stopped ticker may step once more; a running one steps every 300 ms
        assertTrue("progress " + progress, progress > 2);
    }
}
