import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The link of the two-player game. The hosting device offers the game as a Bluetooth service and
 * the joining one finds it; the host then sends the seed both boards use. In play the two send
 * each other their keys once a frame.
 */
public final class BluetoothLink implements Runnable {
	/**
	 * The host offers the service under this UUID and the joiner searches for the same one, so
	 * both devices must use this value.
	 */
	private static final String SERVICE_UUID = "b0bb0bb0bb0b4a5e8a11e0b0bb0bb0b2";

	// state: 0 while waiting or searching, 1 linked, 2 failed with the bterrors entry in error
	public int state = 0;
	public int error = 0;
	public boolean hosting;
	public long seed;

	private Connection service;
	private StreamConnection connection;
	private DataInputStream in;
	private DataOutputStream out;

	public BluetoothLink(final boolean hosting) {
		this.hosting = hosting;
		// The link is made on its own thread. Callers poll state, which moves from 0 to 1 or 2.
		new Thread(this).start();
	}

	public final void run() {
		try {
			if (this.hosting) {
				// GIAC lets the joiner's general inquiry find this device.
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
				this.service = Connector.open("btspp://localhost:" + SERVICE_UUID + ";name=Bomberman");
				// This blocks until a joiner connects.
				this.connection = ((StreamConnectionNotifier) this.service).acceptAndOpen();
			} else {
				// This blocks through device and service discovery and returns the first match.
				// The false means this side does not ask to be master.
				final String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(SERVICE_UUID, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

				// No device offers the game.
				if (null == url) {
					this.fail(0);
					return;
				}
				this.connection = (StreamConnection) Connector.open(url);
			}

			this.in = this.connection.openDataInputStream();
			this.out = this.connection.openDataOutputStream();

			if (this.hosting) {
				// The host's clock gives the seed. It is written before anything else, so the
				// joiner's first read is the seed.
				this.seed = System.currentTimeMillis();
				this.out.writeLong(this.seed);
				this.out.flush();
			} else {
				this.seed = this.in.readLong();
			}

			// The link counts as linked only after both sides hold the seed.
			this.state = 1;
		} catch (Exception exception) {
			// Any failure while setting up is reason 1, including a host whose joiner never sends
			// anything back.
			this.fail(1);
		}
	}

	/**
	 * Sends this device's keys and returns the other's; a broken link gives no keys and leaves
	 * the link failed.
	 */
	public final int exchange(final int keys) {
		try {
			// readInt blocks until the other side's keys arrive, so each side has to call this
			// once a frame for the two to stay in step.
			this.out.writeInt(keys);
			this.out.flush();

			return this.in.readInt();
		} catch (Exception exception) {
			this.fail(2);

			return 0;
		}
	}

	private void fail(final int reason) {
		// The first failure is the one shown.
		if (2 != this.state) {
			this.error = reason;
			this.state = 2;
		}
		// The link is closed again on every failure, even one that comes after the first.
		this.close();
	}

	public final void close() {
		// The connection stays open while one of its streams is.
		try {
			if (null != this.in)
				this.in.close();
		} catch (Exception exception) {
		}
		try {
			if (null != this.out)
				this.out.close();
		} catch (Exception exception) {
		}
		try {
			if (null != this.connection)
				this.connection.close();
		} catch (Exception exception) {
		}
		// The notifier is closed last. On the host, closing it stops any further accepts.
		try {
			if (null != this.service)
				this.service.close();
		} catch (Exception exception) {
		}
	}
}
