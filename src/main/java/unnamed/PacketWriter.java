/*
 * Sends byte packets through a DataOutputStream on its own thread, which the constructor starts.
 * enqueue may be called from any thread; run removes packets in order, writes and flushes each
 * one, and waits on this object while the queue is empty. stop, or a write failure reported
 * through the handler's onError, ends the loop and the stream is then closed.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PacketWriter implements Runnable {
	private DataOutputStream out = null;

	private Vector queue = new Vector();

	private boolean running = true;

	private NetworkHandler handler = null;

	private static int bytesSent = 0;

	public PacketWriter(DataOutputStream out, NetworkHandler handler) {
		this.out = out;
		this.handler = handler;
		new Thread(this).start();
	}

	public final boolean isRunning() {
		return this.running;
	}

	public final void stop() {
		this.running = false;

		synchronized (this) {
			this.notifyAll();
		}
	}

	public final void enqueue(byte[] packet) {
		this.queue.addElement(packet);

		synchronized (this) {
			this.notifyAll();
		}
	}

	public final void run() {
		while (this.running) {
			byte[] packet;
			if (this.queue.size() > 0) {
				packet = (byte[]) this.queue.elementAt(0);
				this.queue.removeElementAt(0);

				try {
					this.out.write(packet);
					this.out.flush();
					bytesSent += packet.length;
					continue;
				}
				catch (Exception e) {
					this.handler.onError();
				}
			}
			else {
				synchronized (this) {
					if (this.running) {
						try {
							// Checked again under the lock, so a packet added after the size check
							// is not left waiting: enqueue's notifyAll can only run once wait has
							// released the lock.
							if (this.queue.isEmpty()) {
								this.wait();
							}
						}
						catch (InterruptedException e) {
						}

						continue;
					}
				}
			}

			break;
		}

		try {
			this.out.close();
		}
		catch (IOException e) {
		}
	}
}
