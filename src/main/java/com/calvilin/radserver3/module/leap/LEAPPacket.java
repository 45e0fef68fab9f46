/*
 * EAP packet of type 17 whose payload holds a three-byte header, then a challenge or response,
 * then a name. getLEAPData strips the header and caches the rest on first read; setLEAPData builds
 * the header for outgoing packets.
 */
package com.calvilin.radserver3.module.leap;

import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.EAPPacket;

public class LEAPPacket extends EAPPacket {

	private byte[] leapData;

	public LEAPPacket(AttributeList list) throws EAPException {
		super(list);
		leapData = getLEAPData();
	}

	public LEAPPacket(int id, int code, byte[] challenge, byte[] name) {
		setLEAPData(id, code, challenge, name);
	}

	public LEAPPacket() {
		super();
	}

	public byte[] getLEAPData() throws EAPException {
		if (leapData == null) {
			byte[] packetData = super.getData();
			// Payloads shorter than the header give a cached empty array rather than an error.
			if (packetData.length < 3) {
				leapData = new byte[0];
				return leapData;
			}
			leapData = new byte[packetData.length - 3];
			System.arraycopy(packetData, 3, leapData, 0, leapData.length);
		}
		return leapData;
	}

	public void setLEAPData(int identifier, int code, byte[] challenge, byte[] name) {
		// Example: an 8-byte challenge and a 5-byte name give 3 + 8 + 5 = 16 bytes; the length
		// byte holds 0 to 255, so longer challenges wrap.
		int dataLength = challenge.length + name.length + 3;
		byte[] buffer = new byte[dataLength];
		buffer[0] = Leap.LEAPVersion;
		// unused byte
		buffer[2] = (byte) challenge.length;
		System.arraycopy(challenge, 0, buffer, 3, challenge.length);
		System.arraycopy(name, 0, buffer, 3 + challenge.length, name.length);

		super.setData(17, buffer);
		super.setCode(code);
		super.setPacketIdentifier(identifier);
	}

}
