/*
 * Builds a modal dialog with an HTML title and body and up to three buttons labelled from the
 * buttons array. Unused button views are removed from the panel. A click sends the button's label,
 * with suffix appended when it is not null, to the callback and then dismisses the dialog.
 */
package com.dalmebex.common;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmebex.mymoney.R;

public class MessageDialog extends Dialog {
    private String logTag = "@MessageDialog";

    public MessageDialog(final Context context, String title, final ButtonCallback callback, String[] buttons, String message, final String suffix) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_message);
        setCanceledOnTouchOutside(false);
        // Neither back nor an outside touch closes it, so only a button press dismisses the
        // dialog.
        setCancelable(false);

        TextView titleView = this.findViewById(R.id.title);
        titleView.setText(Html.fromHtml(title));

        LinearLayout btnPanel = this.findViewById(R.id.btnPanel);

        TextView msg = this.findViewById(R.id.message);
        msg.setText(Html.fromHtml(message));


        final TextView b[] = new TextView[]{   this.findViewById(R.id.bt1),
                this.findViewById(R.id.bt2),
                this.findViewById(R.id.bt3)};

        int i=0;
        // Labels past the third are ignored; e.g. {"Later", "Update"} fills bt1 and bt2 and
        // removes bt3.
        for(; i<3; i++){
            if(i<buttons.length){   //buttons
                b[i].setText(buttons[i]);
                b[i].setOnClickListener(new View.OnClickListener(){	public void onClick(View v) {
                    if(callback!=null)
                        if(suffix==null) callback.onSelected(((TextView)v).getText() );
                        else if(callback!=null) callback.onSelected(((TextView)v).getText() + suffix);
                    MessageDialog.this.dismiss();
                }});
            }else{
                btnPanel.removeView(b[i]);
            }
        }

    }

}
