/*
 * A SimpleAdapter for message rows that adds an edit-mode flag and night-mode text colours. Its
 * binder puts Bitmap values into ImageViews, showing them only while the flag is set, and leaves
 * all other values to SimpleAdapter's default binding. getView then recolours the title and time
 * text on every call, so recycled rows pick up the current night-mode setting.
 */
package com.company.traveldaily.activity.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.company.traveldaily.R;
import com.company.traveldaily.state.State;

import java.util.List;
import java.util.Map;

public class UserMessageAdapter extends SimpleAdapter 
{
    private boolean isModify = false;
    
    public UserMessageAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) 
    {
        super(context, data, resource, from, to);

        this.setViewBinder(new SimpleAdapter.ViewBinder() 
        {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) 
            {
                if ((view instanceof ImageView) && (data instanceof Bitmap))
                {
                    ImageView iv = (ImageView)view;
                    iv.setImageBitmap((Bitmap)data);
                    // The image is hidden outside edit mode, so the check box appears only while
                    // editing.
                    if (UserMessageAdapter.this.isModify)
                    {
                        iv.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        iv.setVisibility(View.GONE);
                    }
                    // Returning true stops SimpleAdapter's own binding for this view. Returning
                    // false below lets it bind text values as usual.
                    return true;
                }
                return false;
            }
        });
    }

    public boolean isModify() 
    {
        return isModify;
    }

    public void setModify(boolean isModify) 
    {
        // This only stores the flag. Callers must rebind the rows, for example with
        // invalidateViews, before the check images change visibility.
        this.isModify = isModify;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View retView = super.getView(position, convertView, parent);
        // Read on every bind, so a change in setting applies to rows as they are rebound. A value
        // of 1 selects the light text colours.
        int nm = State.getInstance().getCommonSettingItemValue("nightMode");
        
        TextView tv = null;
        if ((tv = (TextView)(retView.findViewById(R.id.textView1))) != null)
        {
            if (nm == 1)
            {
                tv.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
            }
            else
            {
                tv.setTextColor(Color.rgb(0, 0, 0));
            }
        }
        if ((tv = (TextView)(retView.findViewById(R.id.textView3))) != null)
        {
            if (nm == 1)
            {
                tv.setTextColor(Color.rgb(0xC8, 0xC8, 0xC8));
            }
            else
            {
                tv.setTextColor(Color.rgb(42, 42, 42));
            }
        }
        return retView;
    }
}
