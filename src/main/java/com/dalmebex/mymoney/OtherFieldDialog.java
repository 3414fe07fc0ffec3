/*
 * Dialog that collects a new category, item or pay-by value and reports it through a
 * ButtonCallback as a String array. For "category" it shows both fields. For other types it
 * removes the category label and field, and "payby" relabels the remaining field. OK reports only
 * when the required trimmed fields are not empty; otherwise it shows a toast and stays open,
 * leaving the callback to close it. Cancel dismisses first and then reports "cancelled" with the
 * type and index.
 */
package com.dalmebex.mymoney;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmebex.common.ButtonCallback;

public class OtherFieldDialog extends Dialog {
    public OtherFieldDialog(final Context context, String title, final ButtonCallback callback, final String type, final int index) {
        super(context);
        setContentView(R.layout.dialog_other_field);
        setCanceledOnTouchOutside(false);
        setTitle(title);

        final TextView labelTextView = findViewById(R.id.textViewCategory);
        final TextView labelTextViewItem = findViewById(R.id.textViewItemName);
        final EditText editTextCategory = findViewById(R.id.editTextCategory);
        final EditText editTextItem = findViewById(R.id.editTextItemName);

        // Both views are removed from the parent of the item label, so this relies on all of them
        // sharing that LinearLayout.
        if (!type.equals("category")) {
            ((LinearLayout) labelTextViewItem.getParent()).removeView(labelTextView);
            ((LinearLayout) labelTextViewItem.getParent()).removeView(editTextCategory);
        }

        if(type.equals("payby")){
            labelTextViewItem.setText("Pay By");
            editTextItem.setHint("Enter new payment type");
        }
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!type.equals("category")) {
                    if (editTextItem.getText().toString().trim().length() != 0) {
                        // The array has four entries here and five for "category", which matches
                        // the indices that ExpenseAdapter.onSelected reads.
                        callback.onSelected(new String[]{"ok", type, "" + index, editTextItem.getText().toString().trim() });
                        return;
                    }
                } else if (editTextCategory.getText().toString().trim().length() != 0 && editTextItem.getText().toString().trim().length() != 0) {
                    callback.onSelected(new String[]{"ok", type, "" + index, editTextCategory.getText().toString().trim(), editTextItem.getText().toString().trim() });
                    return;
                }

                Toast.makeText(context, "Field can not be empty.", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OtherFieldDialog.this.dismiss();
                // Dismissing before the callback means the callback's isShowing check finds the
                // dialog already closed.
                callback.onSelected(new String[]{"cancelled", type, "" + index});
            }
        });

    }

}
