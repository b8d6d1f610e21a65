/*
 * Checks that RokuRestClientRequestQueueListener can be stopped and started again over the same
 * queue. A request offered while it is stopped stays in the queue and is sent only after the next
 * start.
 */
package com.solvavan.rremote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solvavan.rremote.AppTestSupport;

import org.junit.Test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class RokuRestClientRequestQueueListenerTest extends AppTestSupport {

    @Test
    public void aStoppedListenerSendsNothingAndARestartedOneSendsWhatWaits() throws Exception {
        BlockingQueue<RokuRestClientRequestBean> queue = new ArrayBlockingQueue<RokuRestClientRequestBean>(16);
        RokuRestClientRequestQueueListener listener = new RokuRestClientRequestQueueListener(queue);
        listener.start();
        // its worker is waiting on the empty queue when the screen closes; a request comes later
        Thread.sleep(200);
        listener.stop();
        Thread.sleep(100);
        queue.offer(RokuRestClientRequestBean.newRemoteCommandInstance("127.0.0.1", 8060, RokuCommand.PLAY,
                ButtonAction.KEY_PRESS));
        // Half a second with nothing received shows that the worker blocked on the queue did not
        // take the request after stop.
        assertNull(device.received.poll(500, TimeUnit.MILLISECONDS));

        listener.start();
        assertEquals("keypress Play", nextReceived());
        listener.stop();
    }
}
