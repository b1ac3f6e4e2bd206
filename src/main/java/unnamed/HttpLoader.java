/*
 * Runs one network request at a time on its own worker thread; submit cancels any running request
 * with code 3 and blocks until the new worker has taken its request. The worker sends the prepared
 * body, reads the document sized by the X-CGI-Document-length header into request.payload, passes
 * any following bytes to loadResources, and calls complete(1). responseReady, set by
 * finishRequest, makes the worker abandon its request at the next check.
 */
package unnamed;

import evdenix.EvdeNix;

public final class HttpLoader implements Runnable
{
	public boolean busy;
	private NetworkRequest currentRequest;
	private Thread worker;

	public final synchronized void submit(NetworkRequest request)
	{
		if (worker != null)
			finishRequest((byte)3);
		currentRequest = request;
		busy = true;
		worker = new Thread(this);
		worker.start();
		// the worker takes its request before another submit can replace it
		try
		{
			// submit holds the monitor, so the worker cannot reach its notify until wait releases
			// it, and the notify cannot be missed.
			wait();
		}
		catch (InterruptedException e)
		{ }
	}

	public final void run()
	{
		NetworkRequest request;
		synchronized (this)
		{
			request = currentRequest;
			notify();
		}
		fetch(request);
	}

	private void fetch(NetworkRequest request)
	{
		javax.microedition.io.HttpConnection connection = null;
		java.io.InputStream stream = null;
		java.io.OutputStream out = null;
		try
		{
			request.prepare();
			byte[] buffer = request.buffer.toByteArray();
			connection = (javax.microedition.io.HttpConnection)javax.microedition.io.Connector.open(request.url);
			// A non-empty body is sent as a POST of raw bytes; an empty one becomes a GET.
			boolean upload = buffer.length > 0;
			if (upload)
			{
				connection.setRequestMethod(javax.microedition.io.HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
			}
			else
			{
				connection.setRequestMethod(javax.microedition.io.HttpConnection.GET);
			}
			if (request.responseReady)
				throw new java.io.IOException();
			if (upload)
			{
				out = connection.openOutputStream();
				out.write(buffer);
				out.close();
				out = null;
			}
			Util.cacheBytes += buffer.length;
			if (request.responseReady)
				throw new java.io.IOException();
			stream = connection.openInputStream();
			if (connection.getResponseCode() != javax.microedition.io.HttpConnection.HTTP_OK)
				throw new java.io.IOException();
			if (request.responseReady)
				throw new java.io.IOException();
			request.onProgress(connection.getLength());
			Util.cacheBytes += connection.getLength();
			int expectedLength = connection.getHeaderFieldInt("X-CGI-Document-length", 0);
			// The document needs ten times its length free; a 20000-byte document asks
			// collectMemory for 200000 bytes when less is free.
			if (java.lang.Runtime.getRuntime().freeMemory() < expectedLength * 10)
				EvdeNix.instance().collectMemory(expectedLength * 10);
			int delta = 0;
			if (expectedLength > 0)
			{
				int actual = 0, temp = 0;
				try
				{
					request.payload = new byte[expectedLength];
				}
				catch (OutOfMemoryError e)
				{
					// Allocation is retried once after freeing memory; a second OutOfMemoryError
					// reaches the outer handler.
					EvdeNix.instance().collectMemory(expectedLength);
					request.payload = new byte[expectedLength];
				}
				while (temp != expectedLength)
				{
					actual = stream.read(request.payload, temp, expectedLength - temp);
					if (actual == -1)
						throw new java.io.IOException();
					temp += actual;
					// Progress is reported once more than 512 bytes have accumulated; two reads of
					// 300 report 600, and a remainder carries into the next section.
					if ((delta += actual) > 512)
					{
						request.onProgress(delta);
						delta = 0;
					}
				}
			}
			if (request.responseReady)
				throw new java.io.IOException();
			request.setDocumentLoaded(true);
			java.lang.Thread.sleep(200);
			int responseLength = (int)connection.getLength();
			// data after the document
			if (responseLength > expectedLength)
			{
				responseLength -= expectedLength;
				int actual = 0, temp = 0;
				byte[] copy = null;
				try
				{
					copy = new byte[responseLength];
				}
				catch (OutOfMemoryError e)
				{
					EvdeNix.instance().collectMemory(responseLength);
					copy = new byte[responseLength];
				}
				while (temp != responseLength)
				{
					actual = stream.read(copy, temp, responseLength - temp);
					if (actual == -1)
						throw new java.io.IOException();
					temp += actual;
					if ((delta += actual) > 512)
					{
						request.onProgress(delta);
						delta = 0;
					}
				}
				if (request.responseReady)
					throw new java.io.IOException();

				java.io.ByteArrayInputStream subStream = new java.io.ByteArrayInputStream(copy);
				try
				{
					request.loadResources(subStream);
				}
				catch (Exception ex)
				{ }
				subStream.close();
			}
			if (request.responseReady)
				throw new java.io.IOException();
			request.complete((byte)1);
		}
		catch (OutOfMemoryError e)
		{
			EvdeNix.instance().collectMemory(100 * 1024);
			synchronized (this)
			{
				// Only a request that is still current and not already finished reports an error,
				// so a cancelled request never reports twice.
				if (currentRequest == request && !request.responseReady)
					finishRequest((byte)1);
			}
			return;
		}
		catch (java.lang.Exception ex)
		{
			synchronized (this)
			{
				if (currentRequest == request && !request.responseReady)
					finishRequest((byte)2);
			}
			return;
		}
		finally
		{
			try
			{
				if (stream != null)
					stream.close();
				if (out != null)
					out.close();
				if (connection != null)
					connection.close();
			}
			catch (Exception e)
			{ }
			// a request that was cancelled for a newer one leaves the newer one's state alone
			synchronized (this)
			{
				if (currentRequest == request)
				{
					busy = false;
					worker = null;
					currentRequest = null;
				}
			}
		}
	}

	public final void finishRequest(byte error)
	{
		if (currentRequest != null)
		{
			// Marking the request answered first makes its worker stop at its next responseReady
			// check and keeps its error handlers silent.
			currentRequest.responseReady = true;
			try
			{
				currentRequest.complete(error);
			}
			catch (java.lang.OutOfMemoryError e)
			{
				EvdeNix.instance().collectMemory(1024);
			}
			catch (java.lang.Exception ex)
			{ }
			busy = false;
			currentRequest = null;
			worker = null;
		}
	}
}
