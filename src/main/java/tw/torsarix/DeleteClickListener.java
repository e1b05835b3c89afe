/*
 * Handles the delete button of the long-press dialog: it deletes the chosen record and, only if
 * that succeeds, requeries the table and redraws the list.
 */
package tw.torsarix;

import android.content.DialogInterface;
import android.view.View;

final class DeleteClickListener
    implements android.content.DialogInterface.OnClickListener
{
    DeleteClickListener(ItemLongClickListener itemlongclicklistener) { dialogOwner = itemlongclicklistener; }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // selectedRecord holds the row id plus one, so subtracting one gives the row id back.
        // Example: row id 4 is stored as 5, and record 4 is deleted.
        if (dialogOwner.activity.database.deleteRecord(dialogOwner.activity.tableName, dialogOwner.activity.selectedRecord - 1L))
        {
            dialogOwner.activity.cursor = dialogOwner.activity.database.queryAll(dialogOwner.activity.tableName);
            // After a computer row is deleted, the download button is made visible.
            if ("computer".equals(dialogOwner.activity.tableName))
                dialogOwner.activity.downloadButton.setVisibility(View.VISIBLE);
            dialogOwner.activity.populateList(dialogOwner.activity.cursor);
        }
    }

    final ItemLongClickListener dialogOwner;
}
