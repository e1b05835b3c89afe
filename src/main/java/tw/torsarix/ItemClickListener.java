/*
 * Handles taps on select_view list rows. For vendors, a tap saves the row's checked state. For
 * products, the first tap picks a group and switches the list to that group's items, and later
 * taps save each item's checked state. After a successful update the list is requeried and
 * redrawn.
 */
package tw.torsarix;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener
    implements android.widget.AdapterView.OnItemClickListener
{
    ItemClickListener(select_view selectview) { activity = selectview; }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        if (MyDataBase.vendorTable.equals(activity.tableName))
        {
            // The checked state is stored as "1" or "0". Row position i maps to record id i + 1,
            // which relies on vendor ids running from 1 without gaps.
            String s = activity.listView.isItemChecked(i) ? "1" : "0";
            if (activity.database.updateRecord(activity.tableName, i + 1, "", "", s, ""))
            {
                activity.cursor = activity.database.queryAll(activity.tableName);
                activity.populateList(activity.cursor);
            }
        } else if (MyDataBase.productTable.equals(activity.tableName))
        {
            if (activity.showingCheckedList)
            {
                String s1 = activity.listView.isItemChecked(i) ? "1" : "0";
                // Inside a group, the record id is the group's first id plus the row position.
                // Example: with first id 21, the third row (i = 2) updates record 23.
                if (activity.database.updateRecord(activity.tableName, activity.firstIdInGroup + i, "", "", s1, ""))
                {
                    activity.cursor = activity.database.queryByGroup(activity.tableName, activity.selectedGroup);
                    activity.populateList(activity.cursor);
                }
            }
            else
            {
                // Groups are numbered from 1, so row 0 selects group 1.
                activity.selectedGroup = i + 1;
                activity.cursor = activity.database.queryByGroup(activity.tableName, activity.selectedGroup);

                // The first row's id becomes the base for the position-to-id mapping used on later
                // taps.
                activity.cursor.moveToFirst();
                activity.firstIdInGroup = activity.cursor.getInt(activity.cursor.getColumnIndex(MyDataBase.idColumn));
                activity.showingCheckedList = true;
                // The download button stays hidden while a group's items are listed.
                activity.downloadButton.setVisibility(View.GONE);
                activity.populateList(activity.cursor);
            }
        }
    }

    final select_view activity;
}
