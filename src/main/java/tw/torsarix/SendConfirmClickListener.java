/*
 * Turns a confirmed order into one byte packet and sends it over the Main activity's computerLink
 * when the dialog's Yes button is pressed. The packet is a 0xFF byte, then vendor, scale label,
 * weight, unit, product, sample count and selection fields, each added by Main.appendField, then
 * the timestamp and CRLF. Values are read from Main through the SendOrderClickListener, which also
 * supplies the split weight and unit.
 */
package tw.torsarix;

import android.content.Context;
import android.content.DialogInterface;

import java.io.UnsupportedEncodingException;

/**
 * Builds one packet from the confirmed order and sends it over computerLink.
 */
final class SendConfirmClickListener implements DialogInterface.OnClickListener {
	final SendOrderClickListener owner;
	/**
	 * Index 0 holds the weight and index 1 the unit text, both filled by SendOrderClickListener
	 * before this listener is built.
	 */
	final String[] texts;
	final String timestamp;
	SendConfirmClickListener(SendOrderClickListener parent, String[] t, String ts) {
		this.owner = parent;
		this.texts = t;
		this.timestamp = ts;
	}
	public final void onClick(DialogInterface dialog, int which) {
		try {
			// The whole packet must fit in these 256 bytes; the arraycopy calls below throw
			// IndexOutOfBoundsException past the end, and that exception is not caught here.
			byte[] rawData = new byte[256];
			if (owner.owner.computerLink != null) owner.owner.computerLink.connect(Main.computerName, Integer.parseInt(Main.computerPort));
			// Charset name from shared preferences, used only for the text fields; if it is
			// unsupported, getBytes throws UnsupportedEncodingException and nothing is sent.
			String decodeEC = owner.owner.getSharedPreferences("",Context.MODE_APPEND).getString("", "");
			// packet: 0xFF marker, fields, timestamp, CRLF
			rawData[0] = (byte) 0xFF;
			int tastIndex = 1;
    			byte[] tastByte = String.valueOf(owner.owner.vendorIndex).getBytes();
    			tastIndex = Main.appendField(tastByte, rawData, tastIndex);
     			tastByte = owner.owner.vendorName.toString().getBytes(decodeEC);
    			tastIndex = Main.appendField(tastByte, rawData, tastIndex);
			tastByte = owner.owner.scaleLabelView.getText().toString().getBytes(decodeEC);
			tastIndex = Main.appendField(tastByte, rawData, tastIndex);
			// Plus signs in the weight, such as the "+ " prefix on folded weights, become spaces.
			tastByte = texts[0].replace('+', ' ').getBytes();
			tastIndex = Main.appendField(tastByte, rawData, tastIndex);
			tastByte = texts[1].getBytes();
			tastIndex = Main.appendField(tastByte, rawData, tastIndex);
    			tastByte = String.valueOf(owner.owner.productIndex).getBytes();
			tastIndex = Main.appendField(tastByte, rawData, tastIndex);
     			tastByte = owner.owner.productClass.toString().getBytes(decodeEC);
			tastIndex = Main.appendField(tastByte, rawData, tastIndex);
     			tastByte = owner.owner.productName.toString().getBytes(decodeEC);
			tastIndex = Main.appendField(tastByte, rawData, tastIndex);
			tastByte = String.valueOf(owner.owner.sampleCount).getBytes();
			tastIndex = Main.appendField(tastByte, rawData, tastIndex);
     			tastByte = owner.selection.toString().getBytes(decodeEC);
			tastIndex = Main.appendField(tastByte, rawData, tastIndex);
     			// Timestamp and CRLF are copied raw, without appendField, to close the packet.
     			tastByte = timestamp.getBytes();
			System.arraycopy(tastByte, 0, rawData, tastIndex, tastByte.length);
			tastIndex = tastIndex + tastByte.length;
     			tastByte = "\r\n".getBytes();
			System.arraycopy(tastByte, 0, rawData, tastIndex, tastByte.length);
			tastIndex = tastIndex + tastByte.length;
			// Copying into an array of exactly tastIndex bytes means only the used part of the
			// scratch buffer is sent.
			owner.owner.rawBuffer = new byte[tastIndex];
			System.arraycopy(rawData, 0, owner.owner.rawBuffer, 0, tastIndex);
        		// Success records the connection time. Failure sets state to 2.
        		if (owner.owner.computerLink.send(owner.owner.rawBuffer,false)) {
            			owner.owner.computerLink.sent = true;
            			owner.owner.computerLink.lastReceiveTime = System.currentTimeMillis();
        		} else {
	            		owner.owner.computerLink.state = 2;
	        	}
        	} catch (UnsupportedEncodingException e) {
	 		e.printStackTrace();
		}
			
	}
}
