/*
 * Wraps the SQLite file "seafood.db", which has eight tables; each table is described by a
 * column-name array whose first entry is the integer primary key and whose other entries are TEXT.
 * openDatabase must run before any other method because it sets the database field and creates
 * missing tables. insert and updateColumns map a positional string array onto the columns after
 * the ID. Most single-table lookups return a cursor already moved to the first row when there is
 * one. Although it extends Activity, it works through the Context given to its constructor.
 */
package tw.torsarix;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class MyDataBase extends Activity{
	public static String scaleTable = "scale";
	public static String computerTable = "computer";
	public static String tcpSeriverTable = "tcpseriver";
	public static String tcpScaleTable = "tcpscale";
	public static String vendorTable = "vendor";
	public static String productTable = "product";
	public static String productClassTable = "productclass";
	public static String inventoryTable = "inventory";
	
	public SQLiteDatabase database = null;
	private Context context = null;

	public static String 
		idColumn = BaseColumns._ID ,
		nameColumn = "name",			addrColumn = "addr",		uuidColumn = "uuid" , 
		nicknameColumn = "nickname",	classColumn = "class",		pgroupColumn = "Pgroup",		showCheckColumn = "showcheck",
		weightColumn = "wight",			timeColumn = "time",
		sendStatusColumn = "SendStatus", sendDataColumn = "SendData",
		seriverIpColumn = "seriverIP",		seriverPortColumn = "seriverPort",
		enableColumn = "Enable",			broadcastPortColumn = "BroadcastPort" ;
			
	private static final String[] scaleColumns = {
		idColumn, nameColumn , addrColumn ,uuidColumn };
	private static final String[] computerColumns = {
		idColumn, seriverIpColumn ,  seriverPortColumn };
	private static final String[] tcpSeriverColumns = {
		idColumn, broadcastPortColumn, seriverPortColumn, enableColumn };
	private static final String[] tcpScaleColumns = {
		idColumn, seriverIpColumn,  seriverPortColumn ,nicknameColumn };
	private static final String[] vendorColumns = {
		idColumn, nameColumn , classColumn , nicknameColumn , showCheckColumn };
	private static final String[] productColumns = {
		idColumn, nameColumn , classColumn , pgroupColumn ,  showCheckColumn };
	private static final String[] productClassColumns = {
		idColumn, nameColumn , pgroupColumn };
	/**
	 * The inventory table uses the table names "scale" and "product" as its second and third
	 * column names.
	 */
	private static final String[] inventoryColumns = {
		idColumn, scaleTable, productTable, weightColumn, timeColumn, sendStatusColumn, sendDataColumn };
	
	/**
	 * The first column gets INTEGER PRIMARY KEY, and the others get TEXT with a comma after each
	 * but the last. Example: the computer columns give "CREATE TABLE IF NOT EXISTS computer (_id
	 * INTEGER PRIMARY KEY,seriverIP TEXT,seriverPort TEXT);".
	 */
	private static String buildCreateSql(String tableName, String[] dbColsName){
		String strSQL = "CREATE TABLE IF NOT EXISTS " + tableName + " (";
		for (int i = 0; i < dbColsName.length; i++) {
			strSQL = strSQL + dbColsName[i];
			if ( i == 0 )
				strSQL = strSQL + " INTEGER PRIMARY KEY,";
			else if ( i == dbColsName.length-1 )
				strSQL = strSQL + " TEXT";
			else
				strSQL = strSQL + " TEXT,";
		}
		strSQL = strSQL + ");";
		return strSQL;
	}
	
	/**
	 * These statements are built during static initialization, so the column arrays declared above
	 * must already be set when these lines run.
	 */
	private static final String scaleTableSql =
		buildCreateSql(MyDataBase.scaleTable, scaleColumns);
	private static final String computerTableSql =
		buildCreateSql(MyDataBase.computerTable, computerColumns);
	private static final String tcpSeriverTableSql =
		buildCreateSql(MyDataBase.tcpSeriverTable, tcpSeriverColumns);
	private static final String tcpScaleTableSql =
		buildCreateSql(MyDataBase.tcpScaleTable, tcpScaleColumns);
	private static final String vendorTableSql =
		buildCreateSql(MyDataBase.vendorTable, vendorColumns);
	private static final String productTableSql =
		buildCreateSql(MyDataBase.productTable, productColumns);
	private static final String productClassTableSql =
		buildCreateSql(MyDataBase.productClassTable, productClassColumns);
	private static final String inventoryTableSql =
		buildCreateSql(MyDataBase.inventoryTable, inventoryColumns);
	
	

	
	/**
	 * Returns null for an unknown name, so insert, updateColumns and findByKey need one of the
	 * eight table names.
	 */
	private static String[] columnsOf(String tableName) {
		if (scaleTable.equals(tableName) )
			return scaleColumns;
		else if (computerTable.equals(tableName) )
			return computerColumns;
		else if (tcpSeriverTable.equals(tableName) )
			return tcpSeriverColumns;
		else if ( tcpScaleTable.equals(tableName) )
			return tcpScaleColumns;
		else if ( vendorTable.equals(tableName) )
			return vendorColumns;
		else if ( productTable.equals(tableName) )
			return productColumns;
		else if ( productClassTable.equals(tableName) )
			return productClassColumns;
		else if( inventoryTable.equals(tableName) )
			return inventoryColumns;
		else
			return null;
	}

	public MyDataBase(Context c)
	{ context = c; }

	/**
	 * Entry i goes to column i + 1, and columnData needs at least as many entries as there are
	 * non-ID columns. Null entries, and entries that are the same object as the literal "", are
	 * left out, so those columns stay NULL. Example: scale with {name, addr, uuid} fills the name,
	 * addr and uuid columns. Returns the new row ID, or -1 when SQLiteDatabase.insert fails.
	 */
	public final long insert(String tableName, String[] columnData) 
	{
		ContentValues ins = new ContentValues();
		String[] columns = columnsOf(tableName);
		
		// Column 0 is the ID, so data index i goes to column i + 1
		for (int i = 0; i < columns.length - 1; i++) {
			if ( columnData[i] != null && columnData[i] != "")
				ins.put(columns[i + 1], columnData[i]);
		}
		return database.insert(tableName, null, ins);
	}
	/**
	 * Only vendor, product, inventory, scale and tcpscale are handled; for any other name the
	 * result is null.
	 */
	public final Cursor getById(String tableName, long rowID) 
	{
		String where = idColumn + "=" + rowID;
		Cursor cursor = null;
		
		if( vendorTable.equals(tableName) )
			cursor = database.query(tableName, vendorColumns, where, null, null, null, null, null);
		else if ( productTable.equals(tableName) )
			cursor = database.query(tableName, productColumns, where, null, null, null, null, null);
		else if ( inventoryTable.equals(tableName) )
			cursor = database.query(tableName, inventoryColumns, where, null, null, null, null, null);
		else if ( scaleTable.equals(tableName) )
			cursor = database.query(tableName, scaleColumns, where, null, null, null, null, null);
		else if ( tcpScaleTable.equals(tableName) )
			cursor = database.query(tableName, tcpScaleColumns, where, null, null, null, null, null);
		
		// Moving from before the first row puts the cursor on row 0, so callers read it without
		// moving first.
		if (cursor != null && cursor.getCount() > 0)
			cursor.moveToNext();
		return cursor;
	}
	/**
	 * Matches column 1 (seriverIP) for tcpscale and column 2 for every other table, for example
	 * addr for scale. The key is passed as a bound argument.
	 */
	public final Cursor findByKey(String tableName, String key) {
			
		Cursor cursor = null;
		String[] columns = columnsOf(tableName);
		String column = null;
		
		if(tableName.equals(tcpScaleTable))			column = columns[1];
		else										column = columns[2];
		
		cursor = database.query(tableName, columns, column + "=?", new String[] { key }, null, null, null, null);
		
		if (cursor != null && cursor.getCount() > 0)
			cursor.moveToNext();
		
		return cursor;
	}
	
	/**
	 * An exception from any create statement is swallowed, and the statements after it are
	 * skipped.
	 */
	public final void openDatabase()
	{
		database = context.openOrCreateDatabase("seafood.db", SQLiteDatabase.OPEN_READWRITE, null);
		try {
			database.execSQL(scaleTableSql);
			database.execSQL(computerTableSql);
			database.execSQL(tcpSeriverTableSql);
			database.execSQL(tcpScaleTableSql);
			database.execSQL(vendorTableSql);
			database.execSQL(productTableSql);
			database.execSQL(productClassTableSql);
			database.execSQL(inventoryTableSql);
		} catch ( Exception E) {	} 
	}
	/**
	 * Any named table is dropped, but only the eight known names are created again.
	 */
	public final void recreateTable(String Name)
	{
		database.execSQL("DROP TABLE IF EXISTS " + Name);
		
		if ( scaleTable.equals(Name) )		database.execSQL(scaleTableSql);
		if ( computerTable.equals(Name) )	database.execSQL(computerTableSql);
		if ( tcpSeriverTable.equals(Name) )	database.execSQL(tcpSeriverTableSql);
		if ( tcpScaleTable.equals(Name) )	database.execSQL(tcpScaleTableSql);
		if ( vendorTable.equals(Name) )		database.execSQL(vendorTableSql);
		if ( productTable.equals(Name) )	database.execSQL(productTableSql);
		if ( productClassTable.equals(Name) )	database.execSQL(productClassTableSql);
		if( inventoryTable.equals(Name) )
			database.execSQL(inventoryTableSql);
	}
	/**
	 * Empty strings leave their column unchanged, and every argument must be non-null for length()
	 * to work. For productclass, iClass goes to Pgroup instead of class. At least one argument
	 * must be non-empty, because SQLiteDatabase.update rejects empty values. Returns true when a
	 * row changed.
	 */
	public final boolean updateRecord(String tableName, long rowID, String name, String iClass, String iShowCheck, String iNickname)
	{
		String where = idColumn + "=" + rowID;
		ContentValues newTxtValue = new ContentValues();

		if( name.length() > 0 )
			newTxtValue.put(nameColumn, name);
		if( iClass.length() > 0) {
			if ( productClassTable.equals(tableName) )		newTxtValue.put(pgroupColumn, iClass );
			else 											newTxtValue.put(classColumn, iClass );
		}
		if( iShowCheck.length() > 0 )
			newTxtValue.put(showCheckColumn, iShowCheck);
		if( iNickname.length() > 0 )
			newTxtValue.put(nicknameColumn, iNickname);

		return database.update(tableName, newTxtValue, where, null) > 0;
	}

	/**
	 * Uses the same i to i + 1 mapping and the same skipping of null and "" as insert.
	 */
	public final boolean updateColumns(String tableName, long rowID, String[] columnText) 
	{
		String where = idColumn + "=" + rowID;
		ContentValues newTxtValue = new ContentValues();
		String[] columns = columnsOf(tableName);

		// Column 0 is the ID, so text index i goes to column i + 1

		for (int i = 0; i < columns.length - 1; i++) {
			if ( columnText[i] != null && columnText[i] != "")
				newTxtValue.put(columns[i + 1], columnText[i]);
		}
		return database.update(tableName, newTxtValue, where, null) > 0;
	}
	
	/**
	 * Unlike the other lookups, the cursor is not moved, and an unknown name gives null.
	 */
	public final Cursor queryAll(String tableName) 
	{
		Cursor cursor = null;

		if ( scaleTable.equals(tableName) )
			cursor = database.query(MyDataBase.scaleTable, scaleColumns, null, null, null, null, null);
		else if ( computerTable.equals(tableName) )
			cursor = database.query( computerTable, computerColumns, null, null, null, null, null);
		else if ( tcpSeriverTable.equals(tableName) )
			cursor = database.query( tcpSeriverTable, tcpSeriverColumns, null, null, null, null, null);
		else if ( tcpScaleTable.equals(tableName) )
			cursor = database.query( tcpScaleTable, tcpScaleColumns, null, null, null, null, null);
		else if ( vendorTable.equals(tableName) )
			cursor = database.query( vendorTable, vendorColumns, null, null, null, null, null);
		else if ( productTable.equals(tableName) )
			cursor = database.query( productTable, productColumns, null, null, null, null, null);
		else if ( productClassTable.equals(tableName) )
			cursor = database.query( productClassTable, productClassColumns, null, null, null, null, null);
		else if ( inventoryTable.equals(tableName) )
			cursor = database.query( inventoryTable, inventoryColumns, null, null, null, null, null);
		
		return cursor;
	}
	
	/**
	 * The product columns are projected for whatever table is named, and Group is inserted into
	 * the condition as a number.
	 */
	public final Cursor queryByGroup(String tableName, long Group)
	{
		Cursor cursor = null;

		String where = pgroupColumn + "=" + Group;
		
		cursor = database.query(tableName, productColumns, where, null, null, null, null, null);

		if (cursor != null && cursor.getCount() > 0)
			cursor.moveToNext();
		
		return cursor;
	}
	
	/**
	 * Only vendor and product are queried. Since showcheck has TEXT affinity, SQLite compares it
	 * with 1 as text, so rows holding "1" match.
	 */
	public final Cursor queryChecked(String tableName)
	{
		Cursor cursor = null;

		String where = showCheckColumn + "=1";
		
		if (tableName != null){
			if( vendorTable.equals(tableName) ) 
				cursor = database.query(tableName, vendorColumns, where, null, null, null, null, null);
			else if( productTable.equals(tableName) )
				cursor = database.query(tableName, productColumns, where, null, null, null, null, null);
		}
		
		if (cursor != null && cursor.getCount() > 0)
			cursor.moveToNext();
		
		return cursor;
	}

	/**
	 * True when the row with that ID existed and was deleted.
	 */
	public final boolean deleteRecord(String tableName, long rowID) 
	{
		String where = idColumn + "=" + rowID;
		return database.delete(tableName, where, null) > 0;
	}
	
	/**
	 * Inventory rows whose SendStatus equals the given text, positioned on the first row when
	 * there is one.
	 */
	public final Cursor findBySendStatus(String sendStatus) {
		
		Cursor cursor = null;
		String column = sendStatusColumn;
		
		cursor = database.query(inventoryTable, inventoryColumns, column + "=?", new String[] { sendStatus }, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) cursor.moveToNext();
		
		return cursor;
	}

}
