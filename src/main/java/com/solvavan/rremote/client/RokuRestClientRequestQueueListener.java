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
	private boolean doStop;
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
	 * Each call starts another consumer thread, and all of them share one HttpClient.
	 */
	public void start()
	{
		doStop = false;
		new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					CustomLog.d(LOG_PREFIX, "RokuRestClientRequestQueueListener - STARTED");
					// stop only takes effect once the blocking take returns, so a stopped listener
					// still sends the next queued request before it exits.
					while(!doStop)
					{
						try
						{
							RokuRestClientRequestBean rokuRESTClient = requestQueue.take();
							if(rokuRESTClient != null)
							{
								CustomLog.d(LOG_PREFIX, "Sending request to roku box" + rokuRESTClient.getURL());
								HttpPost httpPost = new HttpPost(rokuRESTClient.getURL());
								HttpResponse response = httpClient.execute(httpPost);
								if(response != null && response.getEntity() != null)
								{
									// consume the response so the connection can be reused
									EntityUtils.toByteArray(response.getEntity());
								}
							}
						} catch(InterruptedException iex)
						{
							// Errors are logged and the loop continues, so an interrupt does not
							// end it.
							CustomLog.e(LOG_PREFIX, iex.getMessage());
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
			}).start();
	}

	public boolean isRunning()
	{
		return !doStop;
	}
	
	public void stop()
	{
		doStop = true;
	}
}
