/*
 * Handles the list, send and sample buttons of the Main activity. The list button opens
 * inventory_view for a result. The send and sample buttons record which was pressed, then build a
 * confirmation dialog showing vendor, scale label, product, weight, sample count and a timestamp.
 * Weight text is checked, split into number and unit, and three-part weights are folded into one
 * value. A Yes button, whose SendConfirmClickListener sends the packet, is added only when no
 * field is in error.
 */
package tw.torsarix;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SendOrderClickListener implements View.OnClickListener {
	final Main owner;
	/**
	 * Button text of the last send or sample click; the confirm listener puts it in the packet.
	 */
	String selection;
	SendOrderClickListener(Main parent) {
		this.owner = parent;
		selection = "";
	}
	public final void onClick(View v) {
		if (v.getId() == owner.showListButton.getId()) {
			owner.launchIntent = new Intent();
			owner.launchIntent.setClass(owner, inventory_view.class);
			owner.launchIntent.putExtra("VENDOR_NAME", owner.vendorName);
			owner.startActivityForResult(owner.launchIntent, 0);			
		} else {
			String fromStatus[] = new String[2];
			if (v.getId() == owner.sendButton.getId()) {
				selection = owner.sendButton.getText().toString();
				// Send sets sampleCount to 0 and sample sets it to 1; any other view leaves
				// selection and sampleCount at their last values.
				owner.sampleCount = 0;
			} else if (v.getId() == owner.sampleButton.getId()) {
				selection = owner.sampleButton.getText().toString();
				owner.sampleCount = 1;
			}
			// Set by any error line; it keeps the Yes button off, so only No can close the dialog.
			boolean askStatus = false;
			AlertDialog.Builder confirmOrder = new AlertDialog.Builder(owner);
			confirmOrder.setTitle(R.string.SentOutTitle);
			confirmOrder.setIcon(android.R.drawable.ic_dialog_info);
			confirmOrder.setNegativeButton(R.string.SentOutNo,null);
			confirmOrder.setCancelable(false);
			String tastStr = "";
			if (owner.vendorIndex == owner.noSelection) {
				tastStr = tastStr + "Vendor Error!!" + "\n";
				askStatus = true;
			} else tastStr = tastStr + owner.vendorIndex + "," + owner.vendorName + "\n";
			tastStr = tastStr + owner.scaleLabelView.getText() + "\n";
			if (owner.productIndex == owner.noSelection) {
				tastStr = tastStr + "Product Error!!" + "\n";
				askStatus = true;
			} else tastStr = tastStr + owner.productIndex + "," + owner.productName + "\n";
                    // Letters and signs are stripped and the dot-separated parts are summed, only
                    // to check that the weight is positive. A display with no number counts as 0.
                    String[] numericArray = owner.weightView.getText().toString().replaceAll("[a-z A-Z + - ]","").trim().split("\\.");
                    float value = 0;
                    try {
                    	// Example: "0.00 kg" becomes "0.00", splits into "0" and "00", sums to 0
                    	// and is reported as a weight error.
                    	if (numericArray.length > 1) {
                    		for (String stringItem : numericArray) {
                        		float floatItem = Float.parseFloat(stringItem);
                        		value += floatItem;
                    		}
                    	} else {
                    		value =  Float.parseFloat(numericArray[0]);
                    	}
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException noNumber) {
                    	value = 0;
                    }
			// A leading minus on the raw text is an error whatever the parsed value is.
			if ((owner.weightView.getText().toString().startsWith("-")) || (value <= 0)) {
				tastStr = tastStr + "Wight Error!!" + "\n" + owner.sampleCount + "," + selection;
				askStatus = true;
			} else {
				// [0] numeric weight, [1] unit text; handed on to the confirm listener
				String tastWeightS[] = fromStatus;
				Matcher matcher;
				int[] spliptIndex = {0};
				if (owner.weightView.getText().toString().indexOf("\r") >= 0) tastWeightS[0] = owner.weightView.getText().toString().substring(0,owner.weightView.getText().toString().indexOf("\r"));
				else tastWeightS[0] = owner.weightView.getText().toString();
				tastWeightS[1] = tastWeightS[0];
				Pattern p = Pattern.compile("[0-9 + - .]*");
				matcher = p.matcher(tastWeightS[0]);
				// spliptIndex ends as the position of the first unitNames entry found in the text,
				// or the list size if none is found.
				for (String cmpItem:owner.unitNames) {
					if (tastWeightS[1].indexOf(cmpItem) >= 0) break;
					spliptIndex[0] = spliptIndex[0] + 1;
				}
				tastWeightS[0] = "";
				// With a * pattern find also returns empty matches; joining every match keeps each
				// character in the class, so "+ 12.5 kg" gives "+ 12.5 ".
				while (matcher.find()) {
					tastWeightS[0] = tastWeightS[0] + matcher.group();
				}
				if ((tastWeightS[0].lastIndexOf(".") + 1) == tastWeightS[0].length()) tastWeightS[0] = tastWeightS[0].substring(0, (tastWeightS[0].length() - 1));
				// The unit is whatever follows the numeric part, which assumes that part is a
				// prefix of the text: "+ 12.5 kg" leaves "kg".
				tastWeightS[1] = tastWeightS[1].substring(tastWeightS[0].length(),tastWeightS[1].length());
				String tastStrA[] = tastWeightS[0].replaceAll("[+]", "").trim().split("\\.");
				// a three-part weight is folded into a single value
				if (tastStrA.length == 3) {
					// Example: "1.2.50" gives 1*16 + 2 + 50/100 = 18.5 when spliptIndex is 3, else
					// 1*1600 + 2*100 + 50 = 1850.
					if (spliptIndex[0] == 3) tastWeightS[0] = "+ " + String.valueOf(Float.valueOf(tastStrA[0]) * 16 + Float.valueOf(tastStrA[1]) + Float.valueOf(tastStrA[2]) / 100);
						else tastWeightS[0] =  "+ " + String.valueOf(Float.valueOf(tastStrA[0]) * 1600 + Float.valueOf(tastStrA[1]) * 100 + Float.valueOf(tastStrA[2])); 
				}
				tastStr = tastStr + tastWeightS[0] + "," + tastWeightS[1] + "\n" + owner.sampleCount + "," + selection;
			}
			String timeStamp = new SimpleDateFormat(owner.getResources().getString(R.string.Timestamp)).format(new Date());
			tastStr = tastStr + "\n" + "," + timeStamp; 
			confirmOrder.setMessage(tastStr);
			// The listener gets the same timestamp the dialog shows, so the packet matches what
			// was confirmed.
			if (!askStatus) confirmOrder.setPositiveButton(R.string.SentOutYes, new SendConfirmClickListener(this,fromStatus, timeStamp));
			confirmOrder.show();
		}
	}
}
