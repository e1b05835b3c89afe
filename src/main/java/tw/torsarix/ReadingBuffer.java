/*
 * Keeps an ordered list of device entries, each a map keyed by the column names, for list adapters
 * and for lookup by list position.
 */
package tw.torsarix;

import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReadingBuffer
{
	public List items = new ArrayList();
	SimpleAdapter adapter;

	ReadingBuffer()
	{
		adapter = null;
	}

	public static String[] getColumnNames()
	{
		String names[] = {
			"ScaleName", "Message", "Status", "Address", "ServiceUUID"
		};
		return names;
	}

	public final String getScaleName(int i)
	{
		return (String)((Map)items.get(i)).get("ScaleName");
	}
	
	/**
	 * An entry with the same address is replaced in place, keeping its position; otherwise the
	 * entry is appended. Message and Status are never set here, and the result is always true.
	 */
	public final boolean addOrUpdate(String name, String address, String uuid)
	{
		Map map = new HashMap();
		map.put("ScaleName", name);
		map.put("Address", address);
		map.put("ServiceUUID", uuid);

		boolean replaced = false;
		for(int i = 0; i < items.size(); i++)
		{
			if(((String)((Map)items.get(i)).get("Address")).equals(address))
			{
				items.set(i, map);
				replaced = true;
				break;
			}
		}

		if(!replaced)
			items.add(map);
		return true;
	}

	public final String getAddress(int i)
	{
		return (String)((Map)items.get(i)).get("Address");
	}

	public final String getServiceUuid(int i)
	{
		return (String)((Map)items.get(i)).get("ServiceUUID");
	}
}
