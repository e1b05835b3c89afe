/*
 * Lists the rows of one MyDataBase table, picked by the TABLE_NAME intent extra, and for the
 * product and vendor tables downloads those rows from a computer over a DeviceLink connection.
 * onCreate chooses widgets and a cursor for the table, loads the stored server address, connects
 * when one is set and calls populateList to fill the ListView. Bytes handed to onDataReceived go
 * to parseReceivedData, which decodes frames, writes rows, sends follow-up requests with
 * BCD-encoded numbers and posts refreshTask on handler. The sync state lives in fields shared by
 * these methods: receiveBuffer, remainingRecords, syncStarted, waitingForAck, mode, cursor and
 * rowCount.
 */
package tw.torsarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

public class select_view extends Activity
{
	/**
	 * Static, so the address read from the first computer row stays set for later instances of
	 * this activity; onCreate shows the error dialog only while both stay null.
	 */
	private static String serverIp;
	private static String serverPort;
	/**
	 * Set from column 1 of the first scale server row by populateList.
	 */
	static String scaleIp;
	private static String scalePort;
	EditText nameEditText;
	TextView headerTextView, summaryTextView, detailTextView;
	Toast toast;
	Intent intent;
	DeviceLink wifiHelper;
	/**
	 * Stamped with System.currentTimeMillis() after each single-record product or vendor frame has
	 * been stored and answered.
	 */
	long lastResponseTime;
	Button downloadButton;
	private LinearLayout tcpLayout;
	LinearLayout scaleServerLayout;
	CheckBox scaleServerCheckBox;
	ListView listView;
	private TextView internetInfoTextView;
	private TextView myDeviceTextView;
	EditText serverIpEditText;
	EditText serverPortEditText;
	EditText scaleIpEditText;
	EditText scalePortEditText;
	ProgressBar progressBar;
	MyDataBase database;
	Cursor cursor;
	long selectedRecord = 1;
	/**
	 * Row count of the table when a vendor record arrives; a record number above it is inserted as
	 * new, otherwise that row is updated.
	 */
	private int rowCount = 0;
	Bundle extras = null;                                      // select的Intent
	String tableName = null;
	/**
	 * Decoded text of the current frame; parseReceivedData cuts it one CRLF-terminated line at a
	 * time.
	 */
	private String receiveBuffer = "";
	/**
	 * Records still expected in a batch frame, read as a big-endian 16-bit count from bytes 2 and
	 * 3.
	 */
	int remainingRecords = 0;
	/**
	 * Set while a request sent by parseReceivedData awaits its reply; cleared by most 153 replies
	 * and after each batch.
	 */
	boolean waitingForAck = false;
	Handler handler = null;
	/**
	 * Picks the table and field layout parseReceivedData uses for product rows; set after an empty
	 * frame is sent to the computer and cleared when the 153/227 reply finishes the group check.
	 */
	boolean syncStarted = false;
	/**
	 * For the product table, false lists group names from the group table and true lists product
	 * names with check marks.
	 */
	boolean showingCheckedList = false;
	int selectedGroup = 0;
	int firstIdInGroup = 0;
	/**
	 * mode starts at 999 and is set by 153 replies: 225 to 1, 226 to 2, 227 to 0, 228 to 4 and 229
	 * to 5.
	 */
	int defaultMode = 999;
	int mode = defaultMode;
	/**
	 * Set by populateList from the stored scale server row; true switches the list to the TCP
	 * scale table.
	 */
	boolean useTcpScale = false;
	CharsetDetector charsetDetector = new CharsetDetector();                          // 測試字元編碼用
	final Runnable refreshTask = new SelectViewRefresher(this);
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CheckedChangeListener(this);
	private View.OnClickListener clickListener = new ActionClickListener(this);
	private AdapterView.OnItemLongClickListener longClickListener = new ItemLongClickListener(this);
	private AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);

	/**
	 * Chooses the adapter by tableName. A null or empty cursor clears the list; for the computer
	 * and scale tables it also fills the edit fields and useTcpScale, and the scale branch can
	 * change tableName to the TCP scale table, which later requeries in onRestart then use.
	 */
	void populateList(Cursor listCursor)
	{
		if ((listCursor != null) && (listCursor.getCount() > 0))
		{
			if (MyDataBase.productTable.equals(this.tableName))
			{
				// Product table: in checked mode each row's name becomes a multiple-choice entry,
				// otherwise rows show only their group column.
				if (this.showingCheckedList)
				{
					String[] names = new String[listCursor.getCount()];
					listCursor.moveToFirst();
					for (int i = 0; i < listCursor.getCount(); ++i)
					{
						names[i] = listCursor.getString(listCursor.getColumnIndex(MyDataBase.nameColumn));
						listCursor.moveToNext();
					}
					ArrayAdapter checkedAdapter = new ArrayAdapter(this,
							android.R.layout.simple_list_item_checked,
							names);
					this.listView.setAdapter(checkedAdapter);
					this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					// The first loop left the cursor after the last row, so it is moved back
					// before the check states are read by the same positions.
					listCursor.moveToFirst();
					for (int j = 0; j < listCursor.getCount(); ++j)
					{
						// A null or "0" showCheckColumn leaves the entry unchecked; any other
						// value checks it.
						if ((listCursor.getString(listCursor.getColumnIndex(MyDataBase.showCheckColumn)) == null)
								|| (listCursor.getString(listCursor
										.getColumnIndex(MyDataBase.showCheckColumn)).equals("0")))
						{
							this.listView.setItemChecked(j, false);
						}
						else
						{
							this.listView.setItemChecked(j, true);
						}
						listCursor.moveToNext();
					}
				}
				else
				{
					SimpleCursorAdapter groupAdapter = new SimpleCursorAdapter(
							this,
							android.R.layout.simple_expandable_list_item_1,
							listCursor,
							new String[] { MyDataBase.pgroupColumn },
							new int[] { android.R.id.text1 });
					this.listView.setAdapter(groupAdapter);
				}
			}
			else
			{
				String[] names;
				if (MyDataBase.vendorTable.equals(this.tableName))
				{
					names = new String[listCursor.getCount()];
					listCursor.moveToFirst();
					// Vendor rows show the name, or the name with the nickname in brackets:
					// "North" and "N2" give "North(N2)", and noteAtPosition later reads "N2" back
					// from this text.
					for (int k = 0; k < listCursor.getCount(); ++k)
					{
						if (listCursor.getString(listCursor
								.getColumnIndex(MyDataBase.nicknameColumn)) == null)
						{
							names[k] = listCursor.getString(listCursor
									.getColumnIndex(MyDataBase.nameColumn));
						}
						else
						{
							names[k] = (listCursor.getString(listCursor
									.getColumnIndex(MyDataBase.nameColumn)) + "("
									+ listCursor.getString(listCursor
											.getColumnIndex(MyDataBase.nicknameColumn)) + ")");
						}
						listCursor.moveToNext();
					}
					ArrayAdapter itemAdapter = new ArrayAdapter(this,
							android.R.layout.simple_list_item_checked,
							names);
					this.listView.setAdapter(itemAdapter);
					this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					listCursor.moveToFirst();
					for (int l = 0; l < listCursor.getCount(); ++l)
					{
						if ((listCursor.getString(listCursor.getColumnIndex(MyDataBase.showCheckColumn)) == null)
								|| (listCursor.getString(listCursor
										.getColumnIndex(MyDataBase.showCheckColumn)).equals("0")))
						{
							this.listView.setItemChecked(l, false);
						}
						else
						{
							this.listView.setItemChecked(l, true);
						}
						listCursor.moveToNext();
					}
				}
				else if (MyDataBase.computerTable.equals(this.tableName))
				{
					// Computer table: columns 1 and 2 of the first row are the server IP and port,
					// kept in the static fields and shown for editing.
					if (listCursor.moveToFirst())
					{
						serverIp = listCursor.getString(1).toString();
						serverPort = listCursor.getString(2).toString();
						this.serverIpEditText.setText(serverIp);
						this.serverPortEditText.setText(serverPort);
					}
					Cursor scaleServerCursor = this.database.queryAll(MyDataBase.tcpSeriverTable);
					scaleServerCursor.moveToFirst();
					// With no scale server row, the scale IP field is prefilled with this device's
					// own IP address.
					if (scaleServerCursor.getCount() == 0)
					{
						this.scaleIpEditText.setText(this.wifiHelper.getIpAddressText());
					}
					else
					{
						scaleIp = scaleServerCursor.getString(1).toString();
						scalePort = scaleServerCursor.getString(2).toString();
						this.scaleIpEditText.setText(scaleIp);
						this.scalePortEditText.setText(scalePort);
						// Column 3 holds the checkbox state as the text "true" or "false", which
						// also decides whether the scale server fields are visible.
						if (scaleServerCursor.getString(3).toString().equals("true"))
						{
							this.scaleServerCheckBox.setChecked(true);
							this.scaleServerLayout.setVisibility(View.VISIBLE);
						}
						else
						{
							this.scaleServerCheckBox.setChecked(false);
							this.scaleServerLayout.setVisibility(View.GONE);
						}
						// The stored scale server address is replaced when the device IP has changed
						if (!this.wifiHelper.getIpAddressText().equals(scaleIp))
						{
							if (scaleServerCursor.getCount() > 0)
							{
								this.database.recreateTable(MyDataBase.tcpSeriverTable);
							}
							String[] scaleServerValues = new String[3];
							scaleServerValues[0] = scaleIp;
							scaleServerValues[1] = scalePort;
							scaleServerValues[2] = String.valueOf(this.scaleServerCheckBox.isChecked());
							this.database.insert(MyDataBase.tcpSeriverTable, scaleServerValues);
						}
					}
					scaleServerCursor.close();
				}
				else
				{
					// Scale table and any other table: with no scale server row the given cursor
					// is shown as name and address; otherwise column 3 of that row decides between
					// the table's own rows and the TCP scale rows.
					Cursor scaleServerCursor = this.database.queryAll(MyDataBase.tcpSeriverTable);
					if (scaleServerCursor.getCount() == 0)
					{
						SimpleCursorAdapter adapter = new SimpleCursorAdapter(
								this,
								android.R.layout.simple_expandable_list_item_2,
								listCursor,
								new String[] { "name", "addr" },
								new int[] { android.R.id.text1, android.R.id.text2 });
						this.listView.setAdapter(adapter);
					}
					else
					{
						scaleServerCursor.moveToFirst();
						if (scaleServerCursor.getString(3).toString().equals("false"))
						{
							this.useTcpScale = false;
							Cursor tableCursor = this.database.queryAll(this.tableName);
							SimpleCursorAdapter adapter = new SimpleCursorAdapter(
									this,
									android.R.layout.simple_expandable_list_item_2,
									tableCursor,
									new String[] { "name", "addr" },
									new int[] { android.R.id.text1, android.R.id.text2 });
							this.listView.setAdapter(adapter);
						}
						else
						{
							this.useTcpScale = true;
							scaleIp = scaleServerCursor.getString(1).toString();
							// tableName is switched here, so onRestart and later queries use the
							// TCP scale table; the list shows each server's IP and port.
							this.tableName = MyDataBase.tcpScaleTable;
							Cursor tableCursor = this.database.queryAll(this.tableName);
							SimpleCursorAdapter adapter = new SimpleCursorAdapter(
									this,
									android.R.layout.simple_expandable_list_item_2,
									tableCursor,
									new String[] { MyDataBase.seriverIpColumn, MyDataBase.seriverPortColumn },
									new int[] { android.R.id.text1, android.R.id.text2 });
							this.listView.setAdapter(adapter);
						}
					}
					scaleServerCursor.close();
				}
			}
		}
		else
		{
			this.listView.setAdapter(null);
		}
	}
	// Packs the lowest decimal digits of value into BCD bytes, two digits per byte
	private static byte[] toBcdBytes(int value, int byteCount)
	{
		// The result always has two bytes, lowest digit pair first: with byteCount 2, 1234 gives
		// bcd[0]=0x34 and bcd[1]=0x12, and digits above the fourth are dropped. Callers pass 2 and
		// send bcd[1] before bcd[0].
		byte[] bcd = new byte[2];
		int i = 0;
		while (byteCount != 0)
		{
			bcd[i] = ((byte)(value % 10 & 0xF));
			value /= 10;
			bcd[i] |= ((byte)((value % 10 & 0xF) << 4));
			value /= 10;
			--byteCount;
			++i;
		}
		return bcd;
	}
	/**
	 * A malformed frame that makes a number parse or a substring fail is logged and dropped, but
	 * rows and fields already changed for it stay changed.
	 */
	public final void onDataReceived(byte[] data)
	{
		try
		{
			parseReceivedData(data);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
	}
	// Returns the note shown in brackets for the list entry at position, or "" when there is none
	private String noteAtPosition(int position)
	{
		if ((position < 0) || (position >= this.listView.getCount()))
		{
			return "";
		}
		// The cast expects the list to hold Strings, as the vendor and checked product adapters
		// do.
		String item = (String) this.listView.getItemAtPosition(position);
		if ((item == null) || (item.indexOf("(") == -1))
		{
			return "";
		}
		// Returns the text between the first "(" and the first ")", e.g. "N2" for "North(N2)".
		return item.substring(item.indexOf("(") + 1, item.indexOf(")"));
	}
	/**
	 * Decodes one frame. It is handled only if byte 0 is 255 and the text contains CRLF; byte 1
	 * then selects a batch of records (152), a status reply with its code in byte 2 (153), or a
	 * single record (any other value). Records are comma-separated text lines ending in CRLF, and
	 * the text from index 1 to the first comma is the record's leading number.
	 */
	private void parseReceivedData(byte[] data)
	{
		int marker = data[0] & 0xFF;
		// This first decoding uses the default charset only for the CRLF check; the handled
		// branches decode again with the detected charset.
		this.receiveBuffer = new String(data);
		int command;
		int i;
		int k;
		String line;
		String number;
		String charsetName;
		if ((marker == 255) && (this.receiveBuffer.indexOf("\r\n") != -1))
		{
			command = data[1] & 0xFF;
			if (command == 152)
			{
				// The detected charset name is saved in preferences and used to decode the frame
				// again; if it is not supported, the default-charset text is kept.
				charsetName = CharsetDetector.CHARSET_NAMES[this.charsetDetector.detect(data)];
				getSharedPreferences("", MODE_APPEND).edit().putString("", charsetName).commit();
				try
				{
					this.receiveBuffer = new String(data, charsetName);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				// Count = data[2] * 256 + data[3]; bytes 0x01 and 0x2C give 300.
				this.remainingRecords = (data[2] & 0xFF);
				this.remainingRecords <<= 8;
				this.remainingRecords += (data[3] & 0xFF);
				// Drops the header line, then takes the first record with its CRLF into line.
				this.receiveBuffer = this.receiveBuffer.substring(
						this.receiveBuffer.indexOf("\r\n") + 2,
						this.receiveBuffer.length());
				line = this.receiveBuffer.substring(0,
						this.receiveBuffer.indexOf("\r\n") + 2);
				if (MyDataBase.productTable.equals(this.tableName))
				{
					// Only a batch arriving before syncStarted rebuilds the product and group
					// tables, so the syncStarted stage adds to what the first stage wrote.
					if (!this.syncStarted)
					{
						this.database.recreateTable(this.tableName);
						this.database.recreateTable(MyDataBase.productClassTable);
					}
					while (true)
					{
						// Post-decrement: the body runs once per expected record and leaves
						// remainingRecords at -1. At the end, a batch received before syncStarted
						// answers with an empty frame and moves to the syncStarted stage.
						if (this.remainingRecords-- == 0)
						{
							if ((MyDataBase.productTable.equals(this.tableName))
									&& (!this.syncStarted))
							{
								this.wifiHelper.send( new byte[0], true);
								this.syncStarted = true;
								this.handler.post(this.refreshTask);
							}
							break;
						}
						String[] values;
						// Lines containing "-1" anywhere use a different field layout from other
						// lines.
						if (line.indexOf("-1") != -1)
						{
							if (this.syncStarted)
							{
								values = new String[2];
								values[0] = line.substring(1,
										line.indexOf(","));
								values[1] = line.substring(
										line.indexOf(",") + 1,
										line.indexOf("\r\n"));
								this.database.insert(MyDataBase.productClassTable, values);
							}
							else
							{
								// "#5,-1,Rice\r\n" gives values[0]="Rice" (after the last comma),
								// values[1]="-1" (two characters after the first comma) and
								// values[2]="5".
								values = new String[4];
								values[0] = line.substring(
										line.lastIndexOf(",") + 1,
										line.indexOf("\r\n"));
								values[1] = line.substring(
										line.indexOf(",") + 1,
										line.indexOf(",") + 3);
								values[2] = line.substring(1,
										line.indexOf(","));
								values[3] = "";
								this.database.insert(this.tableName, values);
							}
						}
						else if (this.syncStarted)
						{
							// The syncStarted stage stores a group row of leading number and the
							// rest of the line: "#5,Rice\r\n" gives ["5", "Rice"].
							values = new String[2];
							values[0] = line.substring(1,
									line.indexOf(","));
							values[1] = line.substring(
									line.indexOf(",") + 1, line.indexOf("\r\n"));
							this.database.insert(MyDataBase.productClassTable, values);
						}
						else
						{
							// Text after the first ":" becomes values[0], the text between the
							// first and last commas values[1], and the leading number values[2];
							// "#7,3,x:Salt\r\n" gives ["Salt", "3", "7"].
							values = new String[4];
							values[0] = line.substring(
									line.indexOf(":") + 1, line.indexOf("\r\n"));
							values[1] = line.substring(
									line.indexOf(",") + 1, line.lastIndexOf(","));
							values[2] = line.substring(1,
									line.indexOf(","));
							values[3] = "";
							this.database.insert(this.tableName, values);
						}
						// Consumes the handled line and takes the next one for the following
						// iteration.
						this.receiveBuffer = this.receiveBuffer.substring(
								this.receiveBuffer.indexOf("\r\n") + 2,
								this.receiveBuffer.length());
						line = this.receiveBuffer.substring(0,
								this.receiveBuffer.indexOf("\r\n") + 2);
					}
				}
				else
				{
					// Other tables: rowCount is taken once per batch, before any of its rows are
					// written.
					this.cursor.close();
					this.cursor = this.database.queryAll(this.tableName);
					this.rowCount = this.cursor.getCount();
					String[] values = null;
					while (this.remainingRecords-- !=0) {
						k = Integer.parseInt(line.substring(1, line.indexOf(",")));
						// A record number above the row count is inserted as a new row; otherwise
						// row k is updated, keeping the bracketed note from list position k-1.
						if (k > this.rowCount)
						{
							values = new String[4];
							// Name and number are read from receiveBuffer, whose first line is the
							// same record as line.
							values[0] = this.receiveBuffer.substring(
									this.receiveBuffer.indexOf(",") + 1,
									this.receiveBuffer.indexOf("\r\n"));
							values[1] = this.receiveBuffer.substring(1,
									this.receiveBuffer.indexOf(","));
							values[2] = "";
							values[3] = "";
							this.database.insert(this.tableName, values);
							this.waitingForAck = true;
						}
						else
						{
							String note = noteAtPosition(k - 1);
							int end = this.receiveBuffer.indexOf("\r\n");
							this.database.updateRecord(this.tableName, k,
									this.receiveBuffer.substring(this.receiveBuffer.indexOf(",") + 1, end), "", "", note);
							this.waitingForAck = false;
						}
						this.receiveBuffer = this.receiveBuffer.substring(
								this.receiveBuffer.indexOf("\r\n") + 2,
								this.receiveBuffer.length());
						line = this.receiveBuffer.substring(0,
								this.receiveBuffer.indexOf("\r\n") + 2);
					}
				}
				this.waitingForAck = false;
			}
			else if (command == 153)
			{
				// Status reply: the batch counters reset and byte 2 carries the code; 6 only
				// clears waitingForAck.
				this.remainingRecords = 0;
				this.rowCount = 0;
				if ((data[2] & 0xFF) == 6)
				{
					this.waitingForAck = false;
				}
				else if ((data[2] & 0xFF) == 225)
				{
					this.mode = 1;
					this.waitingForAck = false;
				}
				else if ((data[2] & 0xFF) == 226)
				{
					this.mode = 2;
					this.waitingForAck = false;
				}
				else
				{
					if ((data[2] & 0xFF) == 227)
					{
						// Code 227 ends a stage and always returns: for vendor it sets mode 0 and
						// refreshes; for product it either starts the syncStarted stage or, once
						// that stage is running, finishes the download; for other tables it
						// changes nothing.
						if (!MyDataBase.productTable.equals(this.tableName))
						{
							if (MyDataBase.vendorTable.equals(this.tableName))
							{
								this.mode = 0;
								this.handler.post(this.refreshTask);
								this.waitingForAck = false;
							}
						}
						else if (!this.syncStarted)
						{
							this.wifiHelper.send(new byte[0], true);
							this.syncStarted = true;
							this.handler.post(this.refreshTask);
							this.waitingForAck = true;
						}
						else
						{
							// Groups without any item get a placeholder record
							this.cursor = this.database
									.queryAll(MyDataBase.productClassTable);
							this.rowCount = this.cursor.getCount();
							this.cursor.moveToFirst();
							// Pairs the i-th group row, in cursor order, with group number i, from
							// 1 to the group row count.
							for (i = 1; i <= this.rowCount; i++)
							{
								Cursor groupCursor = this.database.queryByGroup(
										MyDataBase.productTable, i);
								if (groupCursor.getCount() <= 0)
								{
									// For group 3 named "Tea" the placeholder is ["Tea", "-1",
									// "3", ""].
									String[] values = new String[4];
									values[0] = this.cursor
											.getString(this.cursor
													.getColumnIndex(MyDataBase.pgroupColumn));
									values[1] = "-1";
									values[2] = String
											.valueOf(i);
									values[3] = "";
									this.database.insert(this.tableName,
											values);
								}
								groupCursor.close();
								this.cursor.moveToNext();
							}
							// Resets the product download so a later one starts again from the
							// group stage.
							this.syncStarted = false;
							this.mode = 0;
							this.waitingForAck = false;
							return;
						}
						return;
					}
					if ((data[2] & 0xFF) == 228)
					{
						this.mode = 4;
						this.waitingForAck = false;
					}
					else if ((data[2] & 0xFF) == 229)
					{
						this.mode = 5;
						this.waitingForAck = false;
					}
				}
			}
			else
			{
				// Single-record frame, decoded with the detected charset as a batch is.
				charsetName = CharsetDetector.CHARSET_NAMES[this.charsetDetector.detect(data)];
				getSharedPreferences("", MODE_APPEND).edit().putString("", charsetName).commit();
				try
				{
					this.receiveBuffer = new String(data, charsetName);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				if (MyDataBase.productTable.equals(this.tableName))
				{
					byte[] bcd;
					// Before syncStarted the record is a group, stored as leading number and name;
					// command 36 is then sent with that number in BCD. Number 12 gives bcd {0x12,
					// 0x00}, sent as {0xFF, 36, 0x00, 0x12, CR, LF}.
					if (!this.syncStarted)
					{
						String[] values = new String[2];
						values[0] = this.receiveBuffer
								.substring(
										1,
										this.receiveBuffer
												.indexOf(","));
						values[1] = this.receiveBuffer
								.substring(
										this.receiveBuffer
												.indexOf(",") + 1,
										this.receiveBuffer
												.indexOf("\r\n"));
						this.database.insert(MyDataBase.productClassTable, values);
						bcd = toBcdBytes(
								Integer.valueOf(this.receiveBuffer.substring(1, this.receiveBuffer.indexOf(","))), 2);
						this.wifiHelper.send(new byte[] { -1, 36,
								bcd[1], bcd[0], 13, 10  }, true);
					}
					else
					{
						// In the syncStarted stage the record is stored as the text after the last
						// comma, the middle field and the leading number; command 52 is then sent
						// with the middle field in BCD, so that field must parse as an integer.
						String[] values = new String[4];
						values[0] = this.receiveBuffer
								.substring(
										this.receiveBuffer
												.lastIndexOf(",") + 1,
										this.receiveBuffer
												.indexOf("\r\n"));
						values[1] = this.receiveBuffer
								.substring(
										this.receiveBuffer
												.indexOf(",") + 1,
										this.receiveBuffer
												.lastIndexOf(","));
						values[2] = this.receiveBuffer
								.substring(
										1,
										this.receiveBuffer
												.indexOf(","));
						values[3] = "";
						this.database.insert(this.tableName, values);
						bcd = toBcdBytes(
								Integer.valueOf(this.receiveBuffer.substring(
										this.receiveBuffer.indexOf(",") + 1,
										this.receiveBuffer.lastIndexOf(","))),
								2);
						this.wifiHelper.send(new byte[] { -1, 52,
								bcd[1], bcd[0], 13, 10  }, true);
					}
					// Both product cases mark the request as pending, refresh the list and stamp
					// the response time.
					this.waitingForAck = true;
					this.handler.post(this.refreshTask);
					this.lastResponseTime = System.currentTimeMillis();
				}
				else
				{
					// Vendor record: inserted when its number exceeds the row count, else updated
					// with its bracketed note kept; command 20 is then sent with the number in
					// BCD. Frames for other tables change nothing here.
					if (MyDataBase.vendorTable.equals(this.tableName))
					{
						this.cursor.close();
						this.cursor = this.database
								.queryAll(this.tableName);
						this.rowCount = this.cursor.getCount();
						number = this.receiveBuffer
								.substring(1,
										this.receiveBuffer
												.indexOf(","));
						String name = this.receiveBuffer
								.substring(
										this.receiveBuffer
												.indexOf(",") + 1,
										this.receiveBuffer
												.indexOf("\r\n"));
						if (Integer.valueOf(number).intValue() > this.rowCount)
						{
							String[] values = new String[4];
							values[0] = name;
							values[1] = number;
							values[2] = "";
							values[3] = "";
							this.database.insert(this.tableName, values);
						}
						else
						{
							String note = noteAtPosition(Integer
									.valueOf(number).intValue() - 1);
							this.database.updateRecord(this.tableName,
									Integer.valueOf(number)
											.intValue(),
									name, "", "", note);
						}
						byte[] bcd = toBcdBytes(Integer.valueOf(number)
								.intValue(), 2);
						byte[] get = {-1, 20, bcd[1], bcd[0], 13, 10};
						this.wifiHelper.send(get, true);
						this.waitingForAck = true;
						this.handler.post(this.refreshTask);
						this.lastResponseTime = System.currentTimeMillis();
					}
				}
			}
		}
	}
	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState)
	{
		// getExtras must return a bundle; a missing TABLE_NAME falls back to "scale".
		this.extras = getIntent().getExtras();
		this.tableName = this.extras.getString("TABLE_NAME", "scale");
		setContentView(R.layout.select_listview);
		this.myDeviceTextView = ((TextView) findViewById(R.id.textView_MyDevice));
		this.downloadButton = ((Button) findViewById(R.id.but_download));
		this.listView = ((ListView) findViewById(R.id.listView1));
		this.tcpLayout = ((LinearLayout) findViewById(R.id.TCPLayout));
		this.tcpLayout.setVisibility(View.GONE);
		this.progressBar = ((ProgressBar) findViewById(R.id.progressBar));
		this.progressBar.setVisibility(View.GONE);
		this.database = new MyDataBase(this);
		this.database.openDatabase();
		// This cursor is replaced below for the scale and product tables; populateList receives
		// whichever cursor is set last.
		this.cursor = this.database.queryAll(this.tableName);
		this.downloadButton.setOnClickListener(this.clickListener);
		this.listView.setOnItemClickListener(this.itemClickListener);
		this.listView.setOnItemLongClickListener(this.longClickListener);
		if (MyDataBase.scaleTable.equals(this.tableName))
		{
			// The scale table lists from the scale server table's cursor, so an empty server table
			// leaves the list empty.
			this.cursor = this.database.queryAll(MyDataBase.tcpSeriverTable);
			this.downloadButton.setText(R.string.AddKey);
			this.myDeviceTextView.setVisibility(View.VISIBLE);
			this.myDeviceTextView.setText(R.string.MyDeviceList);
		}
		else
		{
			// wifiHelper exists only for tables other than scale; onDestroy and the menu handler
			// check it for null.
			this.wifiHelper = new DeviceLink();
			this.wifiHelper.initWifi(this);
		}
		if (MyDataBase.computerTable.equals(this.tableName))
		{
			this.myDeviceTextView.setVisibility(View.GONE);
			this.tcpLayout.setVisibility(View.VISIBLE);
			this.downloadButton.setText(R.string.AddKey);
			this.scaleServerLayout = ((LinearLayout) findViewById(R.id.ScaleSeriverLayout));
			this.internetInfoTextView = ((TextView) findViewById(R.id.InternetInfoTextView));
			this.serverIpEditText = ((EditText) findViewById(R.id.SeriverIPEditText));
			this.serverPortEditText = ((EditText) findViewById(R.id.SeriverPortEditText));
			this.scaleIpEditText = ((EditText) findViewById(R.id.SSIPEditText));
			this.scalePortEditText = ((EditText) findViewById(R.id.SSPortEditText));
			this.scaleServerCheckBox = ((CheckBox) findViewById(R.id.ScaleSeriverCheckBox));
			this.scaleServerCheckBox.setOnCheckedChangeListener(this.checkedChangeListener);
			String macAddress = this.wifiHelper.getMacAddress();
			String bssid = this.wifiHelper.getBssid();
			String ssid = this.wifiHelper.getSsid();
			String ipAddress = this.wifiHelper.getIpAddressText();
			int networkId = this.wifiHelper.getNetworkId();
			int linkSpeed = this.wifiHelper.getLinkSpeed();
			int rssi = this.wifiHelper.getRssi();
			this.internetInfoTextView.setText("MacAddress:" + macAddress + "\r\n" + "SSID:" + ssid + "\r\n" + "IPAddress:" + ipAddress + "\r\n" + "BSSID:" + bssid + "\r\n" + "NetworkId:" + networkId + "\r\n" + "LinkSpeed:" + linkSpeed + "" + rssi + "");
		}
		if ((MyDataBase.productTable.equals(this.tableName)) || (MyDataBase.vendorTable.equals(this.tableName)))
		{
			this.downloadButton.setText(R.string.DownLoadKey);
			if (MyDataBase.productTable.equals(this.tableName))
			{
				this.cursor = this.database.queryAll(MyDataBase.productClassTable);
				this.showingCheckedList = false;
				this.syncStarted = false;
			}
			// With no computer row, the static fields keep values from an earlier instance.
			Cursor computerCursor = this.database.queryAll(MyDataBase.computerTable);
			if (computerCursor.moveToFirst())
			{
				serverIp = computerCursor.getString(1).toString();
				serverPort = computerCursor.getString(2).toString();
			}
			computerCursor.close();
			// The dialog offers to close this screen or open the computer settings; it appears
			// only when neither field was ever set.
			if ((serverIp == null) && (serverPort == null))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.LinkError);
				builder.setTitle("ERROR");
				builder.setNegativeButton(R.string.CheckMessageNo, new FinishOnClick(this));
				builder.setPositiveButton(R.string.SetComputer, new OpenComputerListener(this));
				builder.show();
			}
			else
			{
				// The port text must parse as an int. Any earlier handler has refreshTask removed
				// before a new Handler replaces it.
				this.wifiHelper.connect(serverIp, Integer.parseInt(serverPort));
				if (this.handler != null)
				{
					this.handler.removeCallbacks(this.refreshTask);
					this.handler = null;
					this.handler = new Handler();
				}
				else
				{
					this.handler = new Handler();
				}
			}
		}
		// Runs once the table-specific cursor and widgets are set up.
		populateList(this.cursor);
		super.onCreate(savedInstanceState);
	}

	public boolean onCreateOptionsMenu(Menu menu)                             // OPTION MENU產生
	{
		super.onCreateOptionsMenu(menu);
		MenuItem item = menu.add(0, 1, 0, "add");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setIcon(R.drawable.btn13back);
		return true;
	}

	protected void onDestroy()
	{
		// Releases the cursor, database, link and any pending refreshTask post.
		super.onDestroy();
		this.cursor.close();
		this.database.database.close();
		if (this.wifiHelper != null)
		{
			this.wifiHelper.disconnect();
		}
		if (this.handler != null)
		{
			this.handler.removeCallbacks(this.refreshTask);
			this.handler = null;
		}
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Item 1, added in onCreateOptionsMenu, steps back from the checked product list to the
		// group list; otherwise it disconnects and closes the activity.
		case 1:
			if (this.showingCheckedList)
			{
				this.downloadButton.setVisibility(View.VISIBLE);
				this.cursor = this.database.queryAll(MyDataBase.productClassTable);
				this.showingCheckedList = false;
				populateList(this.cursor);
			}
			else
			{
				if (this.wifiHelper != null)
				{
					this.wifiHelper.disconnect();
				}
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onRestart()
	{
		// Requeries tableName, which populateList may have switched to the TCP scale table, and
		// reloads the server address for the product and vendor tables; a computer table that
		// already has a row hides the add button.
		this.cursor.close();
		this.cursor = this.database.queryAll(this.tableName);
		if (("computer".equals(this.tableName)) && (this.cursor.getCount() > 0))
		{
			this.downloadButton.setVisibility(View.GONE);
		}
		populateList(this.cursor);
		if (("product".equals(this.tableName)) || ("vendor".equals(this.tableName)))
		{
			Cursor computerCursor = this.database.queryAll("computer");
			if (computerCursor.moveToFirst())
			{
				serverIp = computerCursor.getString(1).toString();
				serverPort = computerCursor.getString(2).toString();
			}
			computerCursor.close();
		}
		super.onRestart();
	}
}
