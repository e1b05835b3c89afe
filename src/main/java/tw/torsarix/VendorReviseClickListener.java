/*
 * Saves the vendor code typed into the long-press dialog. The text is cut to at most five
 * characters and written to the selected vendor record; if the update succeeds, the vendor list is
 * requeried and redrawn.
 */
package tw.torsarix;

import android.content.DialogInterface;

final class VendorReviseClickListener
    implements android.content.DialogInterface.OnClickListener
{
    VendorReviseClickListener(ItemLongClickListener itemlongclicklistener) { dialogOwner = itemlongclicklistener; }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        if ("vendor".equals(dialogOwner.activity.tableName))
        {
            // the code is limited to five characters
            String s = null;
            // Example: "ABCDEFG" is saved as "ABCDE", and an empty field leaves s null.
            if (dialogOwner.activity.nameEditText.length() > 5)
                s = dialogOwner.activity.nameEditText.getText().toString().substring(0, 5);
            else if (dialogOwner.activity.nameEditText.length() > 0)
                s = dialogOwner.activity.nameEditText.getText().toString();

            if (dialogOwner.activity.database.updateRecord(dialogOwner.activity.tableName, dialogOwner.activity.selectedRecord, "", "", "", s))
            {
                dialogOwner.activity.cursor = dialogOwner.activity.database.queryAll(dialogOwner.activity.tableName);
                dialogOwner.activity.populateList(dialogOwner.activity.cursor);
            }
        }
    }

    final ItemLongClickListener dialogOwner;
}
