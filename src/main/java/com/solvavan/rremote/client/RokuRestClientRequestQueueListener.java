package com.solvavan.rremote.client;

import com.solvavan.rremote.utils.CustomLog;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RokuRestClientRequestQueueListener {

	private static final String LOG_PREFIX = "RokuRestClientRequestQueueListener";
	private volatile boolean doStop;
	private Thread worker;
	private final BlockingQueue<RokuRestClientRequestBean> requestQueue;
	private HttpClient httpClient;
	
	/**
	 * Starts stopped, so isRunning is false until start is called.
	 */
	public RokuRestClientRequestQueueListener(BlockingQueue<RokuRestClientRequestBean> requestQueue)
	{
		this.requestQueue = requestQueue;
		httpClient = new DefaultHttpClient();
		doStop = true;
	}
	
	/**
	 * Each call starts another consumer thread, and all of them share one HttpClient. stop() ends
	 * the one started last.
	 */
	public void start()
	{
		doStop = false;
		worker = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					CustomLog.d(LOG_PREFIX, "RokuRestClientRequestQueueListener - STARTED");
					// stop interrupts the blocking take, so a stopped listener ends instead of waiting
					// for the next request.
					while(!doStop)
					{
						try
						{
							RokuRestClientRequestBean requestBean = requestQueue.take();
							if(requestBean != null)
							{
								CustomLog.d(LOG_PREFIX, "Sending request to roku box" + requestBean.getURL());
								HttpPost httpPost = new HttpPost(requestBean.getURL());
								HttpResponse response = httpClient.execute(httpPost);
								if(response != null && response.getEntity() != null)
								{
									// consume the response so the connection can be reused
									EntityUtils.toByteArray(response.getEntity());
								}
							}
						} catch(InterruptedException iex)
						{
							// stop() interrupted the wait: this worker ends, even when a later start
							// has cleared the flag. Other errors are logged and the loop continues.
							CustomLog.e(LOG_PREFIX, iex.getMessage());
							break;
						} catch(ClientProtocolException cpex)
						{
							CustomLog.e(LOG_PREFIX, cpex.getMessage());
						} catch (IOException ioex)
						{
							CustomLog.e(LOG_PREFIX, ioex.getMessage());
						}
					}
					CustomLog.d(LOG_PREFIX, "RokuRestClientRequestQueueListener - STOPPED");
				}
			});
		worker.start();
	}

	public boolean isRunning()
	{
		return !doStop;
	}
	
	public void stop()
	{
		doStop = true;
		worker.interrupt();
	}
}
